/*
 * Reads and writes the pro flag as a boolean under KEY_PREF_PRO in the app settings; a flag never
 * written reads as false.
 */
package mirimex.snake.camera.pro;

import mirimex.snake.camera.App;

/**
 * Stores the pro flag in the settings; only the Upgrader's verified purchase result changes it.
 */
public class ProHelper {
    public static String TAG = ProHelper.class.getSimpleName();

    public static String KEY_PREF_PRO = "prefPro";

    public static void updateProState(boolean isPro) {
        App.getSettings().putBoolean(KEY_PREF_PRO, isPro);
    }

    public static boolean getProState() {
        return App.getSettings().getBoolean(KEY_PREF_PRO, false);
    }
}
