/*
 * Constants for the purchasable product identifier and the Google Play license key.
 */
package mirimex.snake.camera.pro;

public final class ProConfig {
    final public static String SKU_PRO= "mirimex.snake.camera.permanent.pro";
    final public static String GOOGLE_PLAY_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

}
