/*
 * Provides one shared settings helper for the app, created lazily on the first call to i() and
 * returned on every later call.
 */
package mirimex.snake.camera.prefs;

import android.content.Context;

public class SettingsHelper extends FlavoredSettingsHelper {
    public static String TAG = SettingsHelper.class.getSimpleName();
    private static SettingsHelper sInstance;

    public static synchronized SettingsHelper i(Context context)
    {
        // Only the first caller's context is used; contexts passed on later calls are ignored.
        if(sInstance==null)
            sInstance = new SettingsHelper(context);
        return sInstance;
    }

	public SettingsHelper(Context context) {
		super(context);
	}


}
