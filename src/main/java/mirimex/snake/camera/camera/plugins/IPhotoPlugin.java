/*
 * Contract for still-photo plugins, built on the common plugin lifecycle. It is linked to view and
 * preview plugins, takes pictures either plainly or at a point in view coordinates, and reports
 * results to listeners. The state and error codes are numbered separately from the preview and
 * video interfaces.
 */
package mirimex.snake.camera.camera.plugins;

import android.media.Image;

public interface IPhotoPlugin extends IPlugin {
    int STATE_IDLE                      = 0;
    int STATE_READY                     = 1;
    int STATE_WAITING_LOCK              = 2;
    int STATE_PICTURE_TAKEN             = 3;
    int STATE_FOCUS_LOCKED              = 4;
    int STATE_WAITING_PRECAPTURE        = 5;
    int STATE_WAITING_NON_PRECAPTURE    = 6;
    int STATE_STARTING_CAPTURE           = 7;

    int ERROR_SHOT_FAILED                   = 1;


    void setCameraViewPlugin(ICameraViewPlugin plugin);
    void setPreviewPlugin(IPreviewPlugin plugin);

    void addListener(Listener listener);
    void removeListener(Listener listener);

    boolean takePicture();
    boolean takePicture(int x, int y);
    int getJpegRotation();

    /**
     * A class with empty default methods rather than an interface, so listeners override only the
     * callbacks they need, such as JPEG bytes or an Image.
     */
    class Listener {
        public void onPictureTaken(final byte[] jpegData) {

        }
        public void onPictureTaken(Image image) {

        }
        public void onPictureCaptureSequenceCompleted() {

        }

        public void onError(int error) {

        }
    }
}
