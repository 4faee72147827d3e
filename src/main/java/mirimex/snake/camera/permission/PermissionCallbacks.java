/*
 * Holds the permissions, request code and rationale text of one request made through a support
 * fragment. request may show the rationale dialog and then asks the system. The answer comes back
 * through onRequestPermissionsResult, which checks the request code and whether every permission
 * was granted.
 */
package mirimex.snake.camera.permission;

import mirimex.snake.camera.R;
import mirimex.snake.camera.ui.MsgDialog;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.privenex.taflib.helpers.LogHelper;

/**
 * One permission request of a fragment: what to ask, its request code and the rationale shown
 * when the system says one should be shown.
 */
public class PermissionCallbacks {
    public static String TAG = PermissionCallbacks.class.getSimpleName();
    private static final String RATIONALE_TAG = "permissionRationale";

    private final Fragment mHost;
    private final String[] mPermissions;
    private final int mRequestCode;
    private final String mRationale;

    public PermissionCallbacks(Fragment host, String[] permissions, int requestCode, String rationale) {
        mHost = host;
        mPermissions = permissions;
        mRequestCode = requestCode;
        mRationale = rationale;
    }

    /**
     * Shows the rationale (once) when the system asks for it, then requests the permissions.
     */
    public void request() {
        // A detached fragment can neither show the dialog nor ask, so nothing happens.
        if (!mHost.isAdded()) return;
        boolean showRationale = false;
        for (String permission : mPermissions)
            showRationale |= mHost.shouldShowRequestPermissionRationale(permission);
        FragmentManager fm = mHost.getFragmentManager();
        // The tag lookup keeps a second dialog from stacking on one already showing. After the
        // state is saved the fragment transaction could not be committed, so the dialog is
        // skipped.
        if (showRationale && fm != null && fm.findFragmentByTag(RATIONALE_TAG) == null && !fm.isStateSaved()) {
            MsgDialog.getInstance(mHost.getString(R.string.permission_rationale_title), mRationale)
                    .show(fm, RATIONALE_TAG);
        }
        // The system request follows at once, whether or not the dialog was shown.
        mHost.requestPermissions(mPermissions, mRequestCode);
    }

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != mRequestCode) return;
        // An empty result, as when the request was interrupted, counts as denied; otherwise every
        // entry must be granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            granted &= result == PackageManager.PERMISSION_GRANTED;
        LogHelper.log(TAG, "request " + requestCode + " granted " + granted);
        // When the request did not pause the fragment, it goes on here as its onResume would.
        if (granted && mHost.isResumed())
            mHost.onResume();
    }
}
