/*
 * Build-flavor constants for the ad app id and the album folder name.
 */
package mirimex.snake.camera;

import java.util.Locale;

public class FlavorConstants {
    public static String ADS_STARTAPP_APP_ID = "YOUR_STARTAPP_APP_ID";

    /**
     * The album folder under DCIM (or the custom storage).
     */
    public static String ALBUM_NAME = "SnakeCamera";

    /**
     * The two bucket names the gallery query binds: the folder name as the media scanner stores
     * it, and lower-cased as GalleryManager inserts it.
     */
    public static String[] ALBUM_NAMES = {ALBUM_NAME, ALBUM_NAME.toLowerCase(Locale.US)};
}
