/*
 * Opens camera2 devices and keeps the shared controller state in step with them. openCamera asks
 * the CameraManager to open the device on the background handler. The StateCallback then hands the
 * device to the single Camera2Wrapper, builds the capabilities and three Camera2Settings from the
 * camera's characteristics, tells listeners and runs setupCamera. A failure, a disconnect or a
 * device error closes the device and reports the error code. Camera ids come from the manager's
 * list, and switching steps through that list in a ring.
 */
package mirimex.snake.camera.camera2;

import mirimex.snake.camera.camera.BaseCameraController;
import mirimex.snake.camera.camera.CameraCapabilities;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.os.Build;

import com.privenex.taflib.helpers.LogHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Camera2 controller: opens cameras through the CameraManager on the background handler.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Controller extends BaseCameraController {
    public static String TAG = Camera2Controller.class.getSimpleName();

    public Camera2Controller(Context context) {
        super(context);
        // isAvailable dereferences mCamera, so a closed wrapper is held before any camera opens.
        mCamera = new Camera2Wrapper();
    }

    @Override
    public synchronized void openCamera(final String id) {
        // The request is posted and its callbacks are delivered on the same handler, so opening,
        // setup and error handling all run on the background thread.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Cam2Util.getManager().openCamera(id, new StateCallback(id), mBackgroundHandler);
                } catch (Exception e) {
                    LogHelper.logx(e);
                    // A failure to even request the open is reported as a device error, because no
                    // callback will follow.
                    emitError(CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
                }
            }
        });
    }

    protected class StateCallback extends CameraDevice.StateCallback {
        /**
         * The id this callback was created for; mCamId takes it only once the device has opened.
         */
        private final String mId;

        StateCallback(String id) {
            mId = id;
        }

        @Override
        public void onOpened(CameraDevice device) {
            LogHelper.log(TAG, "onOpened " + mId);
            try {
                ((Camera2Wrapper) mCamera).setCameraDevice(device);
                mCamId = mId;
                CameraCharacteristics info = Cam2Util.getCamInfo(mId);
                mCamCapabilities = CameraCapabilities.fromCharacteristics(mId, info);
                Rect activeArray = info.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                mPreviewSettings = new Camera2Settings(activeArray);
                mPictureSettings = new Camera2Settings(activeArray);
                mRecordSettings = new Camera2Settings(activeArray);

                for (Listener l : mListeners) {
                    l.onCameraOpened(mId);
                }
                setupCamera();
            } catch (Exception e) {
                LogHelper.logx(e);
                // Routed through onError, so the device is closed and an error is emitted exactly
                // as for a device fault.
                onError(device, ERROR_CAMERA_DEVICE);
            }
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            LogHelper.log(TAG, "onDisconnected " + mId);
            // Handled as a device error, so the device is closed and an error code is emitted.
            onError(device, ERROR_CAMERA_DEVICE);
        }

        @Override
        public void onError(CameraDevice device, int error) {
            LogHelper.log(TAG, "onError " + mId + " " + error);
            // Only the device the wrapper holds is closed through the wrapper; a stale device from
            // an earlier open is closed directly, leaving the wrapper's current camera untouched.
            if (((Camera2Wrapper) mCamera).getCameraDevice() == device) {
                mCamera.close();
            } else {
                device.close();
            }
            emitError(error);
        }
    }

    protected List<String> getCameraIds() {
        try {
            // The list keeps the manager's order, which getFirstCamId and getNextCamId both depend
            // on.
            return Arrays.asList(Cam2Util.getManager().getCameraIdList());
        } catch (Exception e) {
            LogHelper.logx(e);
            // An empty list makes the camera count 0, and both id getters then return null.
            return Collections.emptyList();
        }
    }

    @Override
    public String getNextCamId() {
        // With ids 0, 1, 2 and mCamId 2, indexOf gives 2 and (2 + 1) % 3 selects index 0. A null
        // or unknown id gives indexOf -1, which also selects index 0.
        List<String> ids = getCameraIds();
        if (ids.isEmpty()) return null;
        // After the last camera (or an unknown one) comes the first.
        return ids.get((ids.indexOf(mCamId) + 1) % ids.size());
    }

    @Override
    public String getFirstCamId() {
        List<String> ids = getCameraIds();
        return ids.isEmpty() ? null : ids.get(0);
    }

    @Override
    public int getCameraCount() {
        return getCameraIds().size();
    }

    @Override
    public boolean isFrontCamera() {
        return mCamCapabilities != null && mCamCapabilities.isFacingFront();
    }
}
