/*
 * Takes JPEG still pictures through the Camera2 API on behalf of the Camera2 preview plugin.
 * setupPhotoTarget builds an ImageReader at mCurrentPhotoSize, and its surface becomes the target
 * of still captures. When the camera opens, the plugin registers itself with the preview plugin;
 * captureStillPicture then sends a single still-capture request on that plugin's session. The
 * request carries the request settings, GPS data and JPEG orientation. The reader's listener hands
 * each image to the photo listeners and then closes it. The capture callbacks set the state back
 * to ready and resume the preview.
 */
package mirimex.snake.camera.camera2;

import mirimex.snake.camera.camera.CamUtil;
import mirimex.snake.camera.camera.ICameraController;
import mirimex.snake.camera.camera.plugins.BasePhotoPlugin;
import mirimex.snake.camera.camera.plugins.IPhotoPlugin;
import mirimex.snake.camera.camera.plugins.IPreviewPlugin;
import mirimex.snake.camera.media.SoundClips;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.location.Location;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.Surface;

import com.privenex.taflib.helpers.LogHelper;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PhotoPlugin extends BasePhotoPlugin implements ITargetPlugin {
    public static String TAG = PhotoPlugin.class.getSimpleName();

    protected Surface mPictureSurface;
    protected ImageReader mPictureImageReader;
    protected IPreviewPlugin2 mPreviewPlugin2;




    /**
     * Each frame is only consumed and never processed, so the reader does not keep frames queued.
     */
    protected final ImageReader.OnImageAvailableListener mOnPreviewImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader_) {
            LogHelper.log(TAG, "onPreviewImageAvailable");
            // do nothing. just drop frames
            Cam2Util.consumeLatestImage(reader_);
        }
    };

    protected ICameraController.Listener mCameraControllerListener = new ICameraController.Listener(){

    };

    /**
     * Runs on mBackgroundHandler. acquireLatestImage returns null if no image is queued, and
     * listeners are then called with null.
     */
    protected final ImageReader.OnImageAvailableListener mOnImageAvailableListener =
            new ImageReader.OnImageAvailableListener() {

                @Override
                public void onImageAvailable(ImageReader reader_) {
                    LogHelper.log(TAG, "onImageAvailable");

                    Image image = null;
                    try{
                        image = reader_.acquireLatestImage();

                        for (IPhotoPlugin.Listener listener : mListeners) {
                            listener.onPictureTaken(image);
                        }

                    } finally {
                        // The image is closed once every listener has returned, freeing one of the
                        // reader's three slots. Listeners must therefore copy the data before they
                        // return.
                        if (image != null) {
                            image.close();
                        }
                    }



                }
            };

    ////////////////////////////////////////////////////////
////        ITargetPlugin
//////////////////////////////////////////////////////
    @Override
    public Surface getSurface() {
        // Null until setupPhotoTarget has run.
        return mPictureSurface;
    }

    @Override
    public Surface getTarget() {
        return null;
    }

    @Override
    public boolean targetNeedsUpdate() {
        // True when the controller's current photo size differs from the size the reader was built
        // with. For example, switching from 4000x3000 to 1920x1080 makes this true, and
        // updateTarget then rebuilds the reader.
        return !mCameraController.getPreviewSettings().getCurrentPhotoSize().equals(mCurrentPhotoSize);
    }

    @Override
    public void updateTarget() {
        // The old reader is closed before the new one is created.
        releasePhotoTarget();
        setupPhotoTarget();
    }

////////////////////////////////////////////////////////
////        BasePlugin
//////////////////////////////////////////////////////
    @Override
    public IPreviewPlugin.Mode getMode() {
        return IPreviewPlugin.Mode.PICTURE;
    }
    @Override
    public void onPostSetupCamera() {
        // Must be set before the base setup runs; captureStillPicture later casts it to
        // Camera2Wrapper for the CameraDevice.
        mCamera = mCameraController.getCameraWrapper();
        super.onPostSetupCamera();
    }

    @Override
    public void setPreviewPlugin(IPreviewPlugin plugin_) {
        super.setPreviewPlugin(plugin_);
        // The preview plugin must implement IPreviewPlugin2, or this cast throws
        // ClassCastException.
        mPreviewPlugin2 = (IPreviewPlugin2) plugin_;
    }



    @Override
    public void onCameraOpened() {
        super.onCameraOpened();
        // Registration happens on each open and is undone in onCloseCamera before the base close.
        // Capture relies on mPreviewPlugin2 for the session.
        mPreviewPlugin2.addTargetPlugin(this);
        mPreviewPlugin2.setPhotoPlugin(this);
    }

    @Override
    public void onCloseCamera() {
        mPreviewPlugin2.removeTargetPlugin(this);
        super.onCloseCamera();
    }
////////////////////////////////////////////////////////
////        PhotoPlugin
//////////////////////////////////////////////////////

    @Override
    protected void onCaptureAfterFocus() {
        captureStillPicture();
    }


    @Override
    protected void onPreviewStarted() {
        super.onPreviewStarted();
    }

    @Override
    protected void onPreviewStopped() {
        super.onPreviewStopped();
    }

    @Override
    protected void onPreStartPreview() {
        super.onPreStartPreview();
    }



    @Override
    protected void setupPhotoTarget(){
        LogHelper.log(TAG, "setupPictureTarget");
        super.setupPhotoTarget();
        // Replaces any existing reader, so calling this twice does not leave the old reader open.
        if (mPictureImageReader != null) {
            mPictureImageReader.close();
            mPictureImageReader.setOnImageAvailableListener(null, null);
        }
        // The JPEG reader holds at most three images at once.
        mPictureImageReader = ImageReader.newInstance(
                mCurrentPhotoSize.getWidth(),
                mCurrentPhotoSize.getHeight(),
                ImageFormat.JPEG, 3);

        mPictureImageReader.setOnImageAvailableListener(
                mOnImageAvailableListener, mBackgroundHandler);

        mPictureSurface = mPictureImageReader.getSurface();
    }

    @Override
    protected void releasePhotoTarget() {
        super.releasePhotoTarget();
        // Set to null after closing so that a later setupPhotoTarget does not close the same
        // reader again.
        if (mPictureImageReader != null) {
            mPictureImageReader.close();
            mPictureImageReader = null;
        }
    }

    @Override
    protected void captureStillPicture() {

        LogHelper.log(TAG, "captureStillPicture");
        try {
            // When the controller is unavailable nothing is sent and the state is left as it is.
            if (mCameraController.isAvailable()) {
                // Stays in STATE_PICTURE_TAKEN until a capture callback calls onCaptureCompleted.
                updateState(STATE_PICTURE_TAKEN);

                // GPS location, set before the request values are read from the settings
                Location loc = mAppController.getLocationManager().getCurrentLocation();
                CamUtil.setGpsParameters(mCameraController.getPictureSettings(), loc);

                Camera2Settings settings = (Camera2Settings)mCameraController.getPictureSettings();
                Camera2RequestSettingsSet requestSettings = settings.getRequestSettings();

                // This is the CaptureRequest.Builder that we use to take a picture.
                final CaptureRequest.Builder captureBuilder =
                        requestSettings.createRequestBuilder(((Camera2Wrapper) mCamera).getCameraDevice(), CameraDevice.TEMPLATE_STILL_CAPTURE,
                                mPictureSurface);



                // The builder uses the still-capture template with the picture surface as its only
                // target. The current request settings are then copied onto it.
                requestSettings.updateRequestBuilder(captureBuilder);

                // Orientation
                int orientation = mAppController.getOrientationManager().getDeviceOrientation().getDegrees();
                // The rotation is derived from the device orientation and the camera capabilities.
                // It is stored in mJpegRotation and also written to the request.
                mJpegRotation = CamUtil.getJpegOrientation(mCameraController.getCamCapabilities(), orientation);


                captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, mJpegRotation);

                CameraCaptureSession.CaptureCallback captureCallback
                        = new CameraCaptureSession.CaptureCallback() {

                    @Override
                    public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {

                        // The sound is played on the background handler, and the enable flag is
                        // read when it plays rather than when the request is built.
                        mBackgroundHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(mCameraController.getPictureSettings().getEnableShutterSound())
                                    mAppController.getSoundManager().play(SoundClips.SHUTTER_CLICK);
                            }
                        });
                    }



                    @Override
                    public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                                   @NonNull CaptureRequest request,
                                                   @NonNull TotalCaptureResult result) {
                        LogHelper.log(TAG, "onCaptureCompleted");
                    }

                    @Override
                    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {

                        LogHelper.log(TAG, "onCaptureFailed");
                        // For a failed request, Camera2 also reports the end of its sequence.
                        // onCaptureCompleted can therefore run a second time, and it repeats the
                        // same state reset and preview resume.
                        PhotoPlugin.this.onCaptureCompleted();
                    }

                    @Override
                    public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                        LogHelper.log(TAG, "onCaptureSequenceCompleted");
                        PhotoPlugin.this.onCaptureCompleted();
                        // Listeners hear of sequence completion only here; the failed-only and
                        // aborted paths do not notify them.
                        for (IPhotoPlugin.Listener listener : mListeners) {
                            listener.onPictureCaptureSequenceCompleted();
                        }
                    }

                    @Override
                    public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                        LogHelper.log(TAG, "onCaptureSequenceAborted");
                        PhotoPlugin.this.onCaptureCompleted();
                    }

                        };


                // The session belongs to the preview plugin. Camera2 accepts the request only if
                // mPictureSurface is one of that session's configured outputs.
                CameraCaptureSession session = mPreviewPlugin2.getCaptureSession();

                // A single capture, with its callbacks delivered on mBackgroundHandler.
                session.capture(captureBuilder.build(), captureCallback, mBackgroundHandler);



            }
        }catch (Exception ex){
            LogHelper.logx(ex);
        }

    }


    @Override
    protected void onCaptureCompleted() {
        LogHelper.log(TAG, "onCaptureCompleted");
        // Resets the state and resumes the preview, ready for the next picture.
        updateState(STATE_READY);
        mPreviewPlugin.resumePreview();
    }


}
