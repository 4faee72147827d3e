/*
 * Stored string values for volume-button behaviour: disabled, shutter or zoom.
 */
package mirimex.snake.camera.prefs;

public interface VolumeButtonsActivatorValues {
    public static final String DISABLED 	= "disabled";
    public static final String SHUTTER 	    = "shutter";
    public static final String ZOOM 	    = "zoom";
}
