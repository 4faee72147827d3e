/*
 * Wraps the one android.hardware.Camera instance shared by the camera1 controller and plugins.
 * open always releases the previous camera first. close drops the instance and resets the unlock
 * flag, and isOpen only tests whether an instance is held. The other methods forward to the
 * camera; some catch and log exceptions, while others let them reach the caller. unlock and
 * reconnect keep mIsUnlocked in step with who holds the camera.
 */
package mirimex.snake.camera.camera1;

import mirimex.snake.camera.camera.ICameraWrapper;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.privenex.taflib.helpers.LogHelper;

import java.io.IOException;

/**
 * The opened android.hardware.Camera. While unlocked, MediaRecorder owns the camera until
 * reconnect takes it back.
 */
@SuppressWarnings("deprecation")
public class Camera1Wrapper implements ICameraWrapper {

    public static String TAG = Camera1Wrapper.class.getSimpleName();

    private Camera mCamera;
    /**
     * True from a successful unlock until a successful reconnect or a close.
     */
    private boolean mIsUnlocked;

    /**
     * Releases a camera still held, then opens the given one. Throws when it can't be opened.
     */
    public void open(int id) {
        // close also clears the unlock flag, so a freshly opened camera starts out locked.
        close();
        mCamera = Camera.open(id);
    }

    @Override
    public boolean isOpen() {
        return mCamera != null;
    }

    @Override
    public void close() {
        if (mCamera != null) {
            // release frees the hardware for other users; dropping the reference alone would not
            // do that.
            mCamera.release();
            mCamera = null;
        }
        mIsUnlocked = false;
    }

    public Camera getRawCamera() {
        return mCamera;
    }

    /**
     * Null when the camera can't give them.
     */
    public Camera.Parameters getParameters() {
        try {
            // With no camera open, the null dereference is caught as well, so the result is null.
            return mCamera.getParameters();
        } catch (Exception e) {
            LogHelper.logx(e);
            return null;
        }
    }

    public void setParameters(Camera.Parameters params) {
        try {
            // Rejected parameters are logged and not rethrown.
            mCamera.setParameters(params);
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    public void startPreview() {
        // Unlike forceStartPreview, this lets failures reach the caller.
        mCamera.startPreview();
    }

    /**
     * Starts the preview again, e.g. after a picture (camera1 stops it then); failures are only logged.
     */
    public void forceStartPreview() {
        try {
            mCamera.startPreview();
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    public void stopPreview() {
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    public void setDisplayOrientation(int degrees) {
        mCamera.setDisplayOrientation(degrees);
    }

    public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
        mCamera.setPreviewDisplay(holder);
    }

    public void addCallbackBuffer(byte[] buffer) {
        try {
            mCamera.addCallbackBuffer(buffer);
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    public void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        mCamera.setPreviewCallbackWithBuffer(callback);
    }

    public void autoFocus(Camera.AutoFocusCallback callback) {
        mCamera.autoFocus(callback);
    }

    public void cancelAutoFocus() {
        mCamera.cancelAutoFocus();
    }

    public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback jpeg) {
        // The raw-image callback is passed as null, so only the shutter and JPEG callbacks fire.
        mCamera.takePicture(shutter, null, jpeg);
    }

    public void unlock() {
        try {
            mCamera.unlock();
            // The flag is set only after unlock returns, so a failed unlock leaves it false.
            mIsUnlocked = true;
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    public void reconnect() {
        try {
            mCamera.reconnect();
            // Likewise, a failed reconnect leaves the camera marked as unlocked.
            mIsUnlocked = false;
        } catch (IOException | RuntimeException e) {
            LogHelper.logx(e);
        }
    }

    public boolean isUnlocked() {
        return mIsUnlocked;
    }
}
