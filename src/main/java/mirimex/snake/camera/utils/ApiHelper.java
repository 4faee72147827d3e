/*
 * Checks the running platform's SDK_INT against fixed API levels, once as a constant and once on
 * each call.
 */
package mirimex.snake.camera.utils;

import android.os.Build;

public class ApiHelper {
    /**
     * MediaColumns.WIDTH and HEIGHT exist from Jelly Bean on.
     */
    public static final boolean HAS_MEDIA_COLUMNS_WIDTH_AND_HEIGHT =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    public static boolean isLOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
