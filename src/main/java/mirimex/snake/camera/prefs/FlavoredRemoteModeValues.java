package mirimex.snake.camera.prefs;

/**
 * Holds the string values stored under the remote-mode preference key.
 */
public interface FlavoredRemoteModeValues {
    String DISABLED = "disabled";
    String WHISTLE = "whistle";
}
