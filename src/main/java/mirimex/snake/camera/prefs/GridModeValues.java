/*
 * String constants for the two grid mode values, off and on.
 */
package mirimex.snake.camera.prefs;

public interface GridModeValues {
  String OFF = "off";
  String ON = "on";
}
