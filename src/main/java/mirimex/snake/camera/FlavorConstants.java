package mirimex.snake.camera;

import java.util.Locale;

public class FlavorConstants {
    public static String ADS_STARTAPP_APP_ID = "YOUR_STARTAPP_APP_ID";

    /**
     * The album folder under DCIM (or the custom storage).
     */
    public static String ALBUME_NAME = "SnakeCamera";

    /**
     * The two bucket names the gallery query binds: the folder name as the media scanner stores
     * it, and lower-cased as GalleryManager inserts it.
     */
    public static String[] ALBUME_NAMES = {ALBUME_NAME, ALBUME_NAME.toLowerCase(Locale.US)};
}
