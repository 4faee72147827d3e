/*
 * Hosts a single screen chosen by an int extra: onCreate reads KEY_FRAGMENT and, only for
 * FRAGMENT_ABOUT, adds AboutFragment to the window's content view, while any other value finishes
 * the activity. AboutFragment inflates its layout and fills in the version line from the package
 * info.
 */
package mirimex.snake.camera.ui;

import mirimex.snake.camera.R;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privenex.taflib.helpers.LogHelper;

/**
 * Shows one fragment, named by the KEY_FRAGMENT extra, full screen.
 */
public class FragmentWrapperActivity extends AppCompatActivity {
    public static String TAG = FragmentWrapperActivity.class.getSimpleName();

    public static final String KEY_FRAGMENT = "keyFragment";
    public static final int FRAGMENT_ABOUT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the fragment manager restores the fragment itself, so adding one
        // here would stack a second copy.
        if (savedInstanceState != null) return;
        // A missing extra reads as 0, which matches no fragment, so the activity closes.
        if (getIntent().getIntExtra(KEY_FRAGMENT, 0) != FRAGMENT_ABOUT) {
            finish();
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new AboutFragment()).commit();
    }

    /**
     * The app's name and version.
     */
    public static class AboutFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_about, container, false);
            // Stays empty if the package lookup fails, so the text is still set, with a blank
            // version.
            String version = "";
            try {
                version = getActivity().getPackageManager()
                        .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                LogHelper.logx(e);
            }
            ((TextView) view.findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
            return view;
        }
    }
}
