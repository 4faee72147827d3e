/*
 * Contract for video recording plugins, which start and stop recording, report whether recording
 * is under way and the rotation used, and notify listeners.
 */
package mirimex.snake.camera.camera.plugins;

import mirimex.snake.camera.utils.Size;

import java.io.File;

public interface IVideoPlugin extends IPlugin {
    /**
     * Values start at 0 and are separate from the preview states, so they are compared only
     * against this plugin's own state.
     */
    int STATE_IDLE                  = 0;
    int STATE_READY                 = 1;
    int STATE_RECORDING             = 2;
    int STATE_PRE_RECORDING         = 3;
    int STATE_STOPPING_RECORDING    = 4;
    int STATE_WAITING_LOCK          = 5;
    int STATE_FOCUS_LOCKED          = 6;

    class Listener {
        public void onRecordStarted() {
        }

        /**
         * Gives the recorded file, its size and the recording duration.
         */
        public void onRecordStopped(File path, Size videoSize, long duration) {

        }

        public void onError(int errorCode) {

        }
    }

    void setCameraViewPlugin(ICameraViewPlugin cameraView);
    void setPreviewPlugin(IPreviewPlugin preview);

    boolean startRecording();
    void stopRecording();

    boolean isRecording();
    int getVideoRotation();

    void addListener(Listener listener);
    void removeListener(Listener listener);
}
