/*
 * Extends the flavored remote-mode values with a fixed voice-control sensitivity of 85.
 */
package mirimex.snake.camera.prefs;

public interface RemoteModeValues extends FlavoredRemoteModeValues{
    public static final int VOICE_CONTROL_SENSITIVITY = 85;


}
