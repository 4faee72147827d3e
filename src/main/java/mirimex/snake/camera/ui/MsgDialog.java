/*
 * A dialog fragment that shows a title and a message with one OK button. The static factory sets
 * the fields directly. onSaveInstanceState stores them under "title" and "message", and
 * onCreateDialog reads them back, because nothing else restores these plain fields when the
 * fragment is recreated.
 */
package mirimex.snake.camera.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

public class MsgDialog extends DialogFragment {

    String mTitle, mMessage;

    public static MsgDialog getInstance(String title, String msg) {
        MsgDialog frag = new MsgDialog();
        frag.setTitle(title);
        frag.setMessage(msg);
        return frag;
    }


    public void setTitle(String title){
        mTitle = title;
    }

    public void setMessage(String msg){
        mMessage = msg;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreateDialog.
        outState.putString("title", mTitle);
        outState.putString("message", mMessage);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // A dialog recreated with its activity gets its fields back from the saved state.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("title");
            mMessage = savedInstanceState.getString("message");
        }

        // The null listener means the button only dismisses the dialog; it sits in the negative
        // slot but is labelled OK.
        return new AlertDialog.Builder(activity)
                .setTitle(mTitle)
                .setMessage(mMessage)
                .setNegativeButton(android.R.string.ok, null)
                .create();
    }
}
