/*
 * Callback pair through which SoundManager reports a detected sound or a microphone failure.
 */
package mirimex.snake.camera.remoteControl.sound;

/**
 * Told by SoundManager, on the main thread, when a whistle (or clap) is heard or the microphone fails.
 */
public interface SoundControlListener {
    void onWhistleDetected();

    void onException();
}
