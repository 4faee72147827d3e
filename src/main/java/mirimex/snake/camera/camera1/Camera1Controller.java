/*
 * Opens camera1 cameras for the shared BaseCameraController logic. openCamera posts the work to
 * the background handler. There the single Camera1Wrapper is reopened on the parsed index,
 * capabilities are built from the camera's CameraInfo and parameters, and new preview, picture and
 * record settings are created. Listeners are then told about the camera and setupCamera runs.
 * Switching cameras steps through the indexes in a ring.
 */
package mirimex.snake.camera.camera1;

import mirimex.snake.camera.camera.BaseCameraController;
import mirimex.snake.camera.camera.CameraCapabilities;
import mirimex.snake.camera.camera.CameraSettings;

import android.content.Context;
import android.hardware.Camera;

import com.privenex.taflib.helpers.CameraHelper;
import com.privenex.taflib.helpers.LogHelper;

/**
 * Camera controller of the camera1 path; camera ids are the camera1 indexes "0".."n-1".
 */
@SuppressWarnings("deprecation")
public class Camera1Controller extends BaseCameraController {

    public static String TAG = Camera1Controller.class.getSimpleName();

    public Camera1Controller(Context context) {
        super(context);
        // isAvailable dereferences the wrapper, so a closed one is there from the start.
        mCamera = new Camera1Wrapper();
    }

    @Override
    public synchronized void openCamera(final String id) {
        // The open and every state update run on the background handler's thread, one request
        // after another.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                LogHelper.log(TAG, "openCamera " + id);
                try {
                    // An id that is not a number throws here and, like any failure below, is only
                    // logged.
                    int index = Integer.parseInt(id);
                    Camera1Wrapper camera = (Camera1Wrapper) mCamera;
                    camera.open(index);

                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(index, info);
                    mCamId = id;
                    mCamCapabilities = CameraCapabilities.fromParameters(id, info, camera.getParameters());
                    // The settings objects are created anew on each open, so nothing carries over
                    // from the previous camera.
                    mPreviewSettings = new CameraSettings();
                    mPictureSettings = new CameraSettings();
                    mRecordSettings = new CameraSettings();

                    // Listeners hear about the camera before setupCamera applies settings to it.
                    for (Listener l : mListeners) {
                        l.onCameraOpened(id);
                    }
                    setupCamera();
                } catch (Exception e) {
                    LogHelper.logx(TAG, e);
                }
            }
        });
    }

    @Override
    public String getNextCamId() {
        int count = getCameraCount();
        if (count == 0) {
            return null;
        }
        // Wraps around to the first index: with 3 cameras and id 2, the next id is (2 + 1) % 3 =
        // 0.
        return mCamId == null ? getFirstCamId() : "" + (Integer.parseInt(mCamId) + 1) % count;
    }

    @Override
    public String getFirstCamId() {
        // camera1 ids are plain indexes, so the first id is "0" whenever any camera exists.
        return getCameraCount() > 0 ? "0" : null;
    }

    @Override
    public int getCameraCount() {
        return CameraHelper.getCamera1Count();
    }

    @Override
    public boolean isFrontCamera() {
        return mCamCapabilities != null && mCamCapabilities.isFacingFront();
    }
}
