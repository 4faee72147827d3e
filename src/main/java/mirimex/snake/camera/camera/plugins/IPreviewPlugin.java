/*
 * Contract for the plugin that runs the camera preview. It starts, stops and pauses the preview,
 * handles focus locking and focus-then-capture, and reports these events to listeners. It is
 * switched between preview, picture and video modes, and draws on the camera view plugin for its
 * output. The state numbers start at 1 and are independent of the photo and video state constants.
 */
package mirimex.snake.camera.camera.plugins;

import mirimex.snake.camera.camera.FocusOverlayManager;

public interface IPreviewPlugin extends IPlugin {
    int STATE_IDLE              = 1;
    int STATE_PREVIEW           = 2;
    int STATE_BUSY              = 3;
    int STATE_STARTING_PREVIEW  = 4;
    int STATE_STOPPING_PREVIEW  = 5;
    int STATE_WAITING_LOCK      = 6;
    int STATE_FOCUS_LOCKED      = 7;
    int STATE_WAITING_UNLOCK    = 8;
    int STATE_READY_FOR_PREVIEW = 9;
    int STATE_CLEARING_LOCK      = 10;

    int ERROR_PREVIEW_FAILED      = 1;


    /**
     * Selects what the preview is configured for: a plain preview, still capture or video
     * recording.
     */
    enum Mode {
        PREVIEW ,
        PICTURE ,
        VIDEO ,

    };


     /**
      * Empty default methods let a listener, such as BaseVideoPlugin's, override only the events
      * it handles.
      */
     class Listener {
        public void onPreviewStarted() {
        }

        public void onPreviewStopped() {
        }

         public void onPreStartPreview() {
         }

        public void onFocusLocked(){
        }

         public void captureAfterFocus() {
         }

        public void onError(int errorType){

        }

        public void onFocusError(){

        }
    }

    void addListener(Listener listener);
    void removeListener(Listener listener);

    void setAutoStartPreview(boolean autoStart);

    void pausePreviewFrames();

    void resumePreviewFrames();

    boolean isReadyForPreview();

    /**
     * A separate listener type, told when preview frames are paused through pausePreviewFrames.
     */
    class FrameListener {
        public void onPreviewFramesPaused() {
        }
    }
    void addFrameListener(FrameListener listener);
    void removeFrameListener(FrameListener listener);

    void initView(FocusOverlayManager.FocusUI ui);

    /**
     * Set the view of the preview.
     *
     */
    void setCameraViewPlugin(ICameraViewPlugin plugin);

    void setMode(Mode mode);

    void applyFocusSettings();

    void startPreview();
    void stopPreview();
    void resumePreview();
    void reconnect();
    void disconnect();
    void updatePreview();
    boolean isPreviewRunning();

    void lockFocus();
    void unlockFocus();
    void cancelFocus();
    /**
     * The x and y overloads focus on a point of the view instead of the default area.
     */
    boolean focusAndCapture();
    boolean focusAndCapture(int x, int y);
    boolean focus();
    boolean focus(int x, int y);
    void requestPreviewFrame();
    int getPreviewOrientation();
}
