/*
 * Builds the remote-control settings screen. Its only wired control is a seek bar that reads and
 * writes the whistle sensitivity in the app-wide settings from App.getSettings(). The same value
 * is shown as a percentage label beside the bar.
 */
package mirimex.snake.camera.prefs;

import mirimex.snake.camera.App;
import mirimex.snake.camera.R;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privenex.taflib.helpers.ViewHelper;

public class FlavoredRemoteControlSettingsFragment extends Fragment {
    String TAG = FlavoredRemoteControlSettingsFragment.class.getSimpleName();
    Context mContext;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is kept here because onCreate runs before onCreateView, which
        // needs mContext for the right-to-left fix.
        mContext = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_settings_remote_control, container, false);
        initView(view);
        // Runs after initView so the fix applies to the fully set-up view tree.
        ViewHelper.fixViewGroupRtl(mContext, view);
        return view;
    }

    protected void initView(final View view) {
        setupWhistleSensitivity(view);
    }




    protected void setupWhistleSensitivity(final View view) {
        final SeekBar bar = view.findViewById(R.id.whistleSensitivity_seekbar);
        final TextView sensitivityTextView = view.findViewById(R.id.whistleSensitivity_value);

        // Every progress change is saved at once, so the stored value follows the bar while it is
        // dragged, not only on release.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                App.getSettings().setWhistleSensitivity(progress);
                // The label is read back from the settings rather than from progress, so it shows
                // what was actually stored.
                sensitivityTextView.setText(App.getSettings().getWhistleSensitivity() + " %");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The listener is attached first. If the stored value differs from the bar's current
        // progress, this call fires onProgressChanged, which fills the label and writes the same
        // value back.
        bar.setProgress(App.getSettings().getWhistleSensitivity());
    }

}
