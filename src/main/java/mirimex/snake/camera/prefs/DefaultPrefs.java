/*
 * Adds nothing of its own; every default constant is inherited from FlavoredDefaultPrefs.
 */
package mirimex.snake.camera.prefs;

public interface DefaultPrefs extends FlavoredDefaultPrefs {
}
