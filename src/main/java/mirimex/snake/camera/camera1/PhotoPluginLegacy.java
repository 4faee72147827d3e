/*
 * Takes camera1 still pictures. captureStillPicture marks the capture state, writes the JPEG
 * rotation and GPS data into the picture settings, pushes them to the camera through Cam1Util and
 * calls takePicture. The shutter callback may play the app's click sound. The JPEG callback passes
 * the bytes to every listener, signals the end of the sequence and finishes the capture. Any
 * exception before takePicture returns emits a shot error and finishes the capture the same way.
 */
package mirimex.snake.camera.camera1;

import mirimex.snake.camera.camera.CamUtil;
import mirimex.snake.camera.camera.CameraSettings;
import mirimex.snake.camera.camera.plugins.BasePhotoPlugin;
import mirimex.snake.camera.camera.plugins.IPhotoPlugin;
import mirimex.snake.camera.media.SoundClips;

import android.hardware.Camera;

import com.privenex.taflib.helpers.LogHelper;

/**
 * Photo plugin of the camera1 path: the still is taken with Camera.takePicture once focus has
 * settled, and its JPEG bytes go to the listeners.
 */
@SuppressWarnings("deprecation")
public class PhotoPluginLegacy extends BasePhotoPlugin {

    public static String TAG = PhotoPluginLegacy.class.getSimpleName();

    /**
     * Set in onCameraOpened and null until a camera has opened.
     */
    protected Camera1Wrapper mCamera1;

    private final Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            // Reads the picture settings at shutter time; the camera's own sound is turned off by
            // Cam1Util, so this is the only click.
            if (mCameraController.getPictureSettings().getEnableShutterSound())
                mAppController.getSoundManager().play(SoundClips.SHUTTER_CLICK);
        }
    };

    private final Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            LogHelper.log(TAG, "onPictureTaken");
            // Every listener gets the picture before any listener gets the completion call.
            for (IPhotoPlugin.Listener listener : mListeners) {
                listener.onPictureTaken(data);
            }
            for (IPhotoPlugin.Listener listener : mListeners) {
                listener.onPictureCaptureSequenceCompleted();
            }
            // camera1 stops the preview after a picture; this restarts it.
            onCaptureCompleted();
        }
    };

    @Override
    public void onCameraOpened() {
        super.onCameraOpened();
        // This cast holds only when the camera1 controller is in use, because it creates a
        // Camera1Wrapper.
        mCamera1 = (Camera1Wrapper) mCamera;
    }

    @Override
    protected void captureStillPicture() {
        LogHelper.log(TAG, "captureStillPicture");
        try {
            // When the controller is unavailable, nothing happens and the state is left unchanged.
            if (mCameraController.isAvailable()) {
                // State 3 is held for the capture; onCaptureCompleted sets it back to 1.
                updateState(STATE_PICTURE_TAKEN);
                CameraSettings settings = mCameraController.getPictureSettings();

                int orientation = mAppController.getOrientationManager().getDeviceOrientation().getDegrees();
                // The rotation comes from the device orientation and the camera's capabilities at
                // the moment of the shot.
                mJpegRotation = CamUtil.getJpegOrientation(mCameraController.getCamCapabilities(), orientation);
                settings.setJpegRotation(mJpegRotation);
                CamUtil.setGpsParameters(settings, mAppController.getLocationManager().getCurrentLocation());

                // The current parameters are read, changed and written back, so values the
                // settings don't cover keep what the camera already had.
                Camera.Parameters params = mCamera1.getParameters();
                Cam1Util.applySettingsToParameters(mCamera1, mCameraController.getCamCapabilities(), settings, params);
                mCamera1.setParameters(params);

                mCamera1.takePicture(mShutterCallback, mJpegCallback);
            }
        } catch (Exception ex) {
            LogHelper.logx(ex);
            emitError(ERROR_SHOT_FAILED);
            // Also called on this path because no JPEG callback will arrive to leave the
            // picture-taken state.
            onCaptureCompleted();
        }
    }
}
