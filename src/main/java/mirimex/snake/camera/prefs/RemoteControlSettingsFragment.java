/*
 * Reuses the flavored remote-control settings fragment unchanged, adding only a log tag.
 */
package mirimex.snake.camera.prefs;

public class RemoteControlSettingsFragment extends FlavoredRemoteControlSettingsFragment {
    String TAG = RemoteControlSettingsFragment.class.getSimpleName();
}
