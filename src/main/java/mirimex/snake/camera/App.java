/*
 * Process-wide entry point. It stores the application context for static access, writes the
 * default preferences on the first launch, and exposes settings, pro state and a shared random
 * generator.
 */
package mirimex.snake.camera;

import mirimex.snake.camera.prefs.SettingsHelper;
import mirimex.snake.camera.pro.ProHelper;

import android.app.Application;
import android.content.Context;

import java.util.Random;

public class App extends Application {
    public static String TAG = App.class.getSimpleName();

    /**
     * Stored false once the default preferences have been written on the first start.
     */
    public static String KEY_PREF_FIRST_START = "prefFirstStart";

    private static Context sContext;
    private static final Random sRandom = new Random();

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before getSettings, which hands this context to SettingsHelper.
        sContext = getApplicationContext();
        // A missing flag reads as true, so only the very first start loads the defaults.
        if (getSettings().getBoolean(KEY_PREF_FIRST_START, true)) {
            getSettings().loadDefaultPrefs();
            getSettings().putBoolean(KEY_PREF_FIRST_START, false);
        }
    }

    public static Context getContext() {
        return sContext;
    }

    public static SettingsHelper getSettings() {
        return SettingsHelper.i(sContext);
    }

    public static boolean isPro() {
        return ProHelper.getProState();
    }

    /**
     * A random int in [0, bound).
     */
    public static int randomInt(int bound) {
        // bound must be positive; otherwise Random throws IllegalArgumentException.
        return sRandom.nextInt(bound);
    }
}
