/*
 * String values for the shot countdown setting: off, or a delay of 1, 3, 5 or 10 seconds.
 */
package mirimex.snake.camera.prefs;

public interface ShotCountdownValues {
    public static final String OFF 	    = "off";
    public static final String _1S     = "1s";
    public static final String _3S 	    = "3s";
    public static final String _5S 	    = "5s";
    public static final String _10S     = "10s";
}
