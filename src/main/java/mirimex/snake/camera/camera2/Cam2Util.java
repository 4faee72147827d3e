/*
 * Static helpers for the camera2 path: reaching the system CameraManager through the app context,
 * reading per-camera characteristics, and reading or discarding images from an ImageReader. The
 * image helpers log failures instead of throwing them.
 */
package mirimex.snake.camera.camera2;

import mirimex.snake.camera.App;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;

import com.privenex.taflib.helpers.LogHelper;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Cam2Util {
    public static String TAG = Cam2Util.class.getSimpleName();

    public static CameraManager getManager() {
        return (CameraManager) App.getContext().getSystemService(Context.CAMERA_SERVICE);
    }

    public static CameraCharacteristics getCamInfo(String camId) throws CameraAccessException {
        return getManager().getCameraCharacteristics(camId);
    }

    /**
     * The bytes of the first plane, which for a JPEG image is the whole file; null when the image
     * can't be read.
     */
    public static byte[] readImageBuffer(Image image) {
        try {
            // Copies from the buffer's position to its limit. The image itself is not closed here;
            // closing it stays with the caller.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return bytes;
        } catch (Exception e) {
            LogHelper.logx(e);
            return null;
        }
    }

    public static void consumeLatestImage(ImageReader reader) {
        try {
            // Takes the newest image and closes it at once, which frees its slot in the reader.
            // The result is null when nothing is queued.
            Image image = reader.acquireLatestImage();
            if (image != null) {
                image.close();
            }
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }
}
