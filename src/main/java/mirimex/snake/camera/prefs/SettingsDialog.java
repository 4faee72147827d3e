/*
 * Shows the settings screen as a full-window dialog with a close button and four icon tabs
 * (general, photo, video, remote) bound to a view pager whose pages come from MainPagerAdapter.
 * Tabs and pager are kept in step both ways: swiping moves the tab indicator, and tapping a tab
 * moves the pager. The dialog instance is retained across configuration changes. An optional
 * dismiss listener fires once. restart() rebuilds the dialog by dismissing it and showing it again
 * through the same fragment manager.
 */
package mirimex.snake.camera.prefs;

import mirimex.snake.camera.App;
import mirimex.snake.camera.AppController;
import mirimex.snake.camera.R;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.LogHelper;

public class SettingsDialog extends DialogFragment {

    public static final String TAG = SettingsDialog.class.getSimpleName();

    MainPagerAdapter mAdapter;
    ViewPager mViewPager;
    private Listener mListener;
    Handler mUiHandler;
    private DialogInterface.OnDismissListener mOnDismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }



    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Callback holder with empty default methods, so a subclass overrides only the events it
     * needs.
     */
    public static class Listener {
      public void onRequireRestart(){}
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this fragment alive across configuration changes such as rotation, so the dialog
        // is recreated without losing the listeners set on it.
        setRetainInstance(true);

        // Applies the stored language before any view is inflated, so the dialog's strings come
        // from the chosen locale rather than the system one.
        AppHelper.setLocale(App.getContext(), App.getSettings().getLanguage());

        // Created in onCreate on the main thread, so runnables posted by restart() run on the UI
        // thread.
        mUiHandler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's XML layout params are not applied; the dialog
        // window sizes the view instead.
        View v = inflater.inflate(R.layout.dialog_settings, null);
        initView(v);

        return v;
    }

    private void initView(View view){
        AppController activity = (AppController)getActivity();

        Button closeButton = view.findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsDialog.this.dismiss();
            }
        });

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_settings_tab_general));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_settings_tab_photo));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_settings_tab_video));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_settings_tab_remote));
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        mViewPager = view.findViewById(R.id.pager);

        // Child fragment manager is used so the page fragments belong to this dialog and are
        // removed with it.
        mAdapter =
                new MainPagerAdapter(activity
                        ,getChildFragmentManager());

        mViewPager.setAdapter(mAdapter);
        // Moves the tab indicator as the pager scrolls; the tab-selected listener below handles
        // the other direction.
        mViewPager.addOnPageChangeListener( new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Window window = getDialog().getWindow();
        window.getAttributes();
        // Transparent window background lets the layout's own background and shape show instead of
        // the default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must be requested before the dialog's content is set, which is why it is done here
        // rather than in onActivityCreated.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is cleared after its first call, so a dismiss during restart() does not
        // fire it again for the reshown dialog.
        if (mOnDismissListener!=null) {
            mOnDismissListener.onDismiss(dialog);
            mOnDismissListener = null;
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // For a retained instance, clearing the dismiss message keeps the dialog from being
        // dismissed when its view is torn down during a configuration change.
        if (dialog !=null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogHelper.log(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to whichever fragment the adapter returns for the visible page,
        // since results arrive at this dialog rather than at the page.
        Fragment f = mAdapter.getItem(mViewPager.getCurrentItem());
        if(f!=null) f.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posted rather than run inline, so the dismiss and reshow happen after the current callback
     * returns.
     */
    public void restart(){
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Captured before dismiss(), because dismissing removes the fragment from its
                // manager and the reference is needed to show it again under the same tag.
                FragmentManager fragmentManager = getFragmentManager();
                SettingsDialog.this.dismiss();
                SettingsDialog.this.show(fragmentManager, TAG);
            }
        });
    }

}
