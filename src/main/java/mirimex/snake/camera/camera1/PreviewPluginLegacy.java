/*
 * Runs the camera preview on the older android.hardware.Camera API through a Camera1Wrapper that
 * is taken from the controller when the camera opens. startPreview sets the display orientation,
 * pushes the current settings into Camera.Parameters, attaches the SurfaceView holder, can arm a
 * frame callback with a buffer sized from the preview format, starts the preview, and notifies
 * listeners before and after. Each delivered frame clears the callback before processPreviewFrame
 * runs, so no further frame arrives until the callback is set again. stopPreview, disconnect and
 * onCloseCamera undo this setup, and the focus methods put the state back to STATE_PREVIEW.
 */
package mirimex.snake.camera.camera1;

import mirimex.snake.camera.camera.CamUtil;
import mirimex.snake.camera.camera.CameraCapabilities;
import mirimex.snake.camera.camera.CameraSettings;
import mirimex.snake.camera.camera.plugins.BasePreviewPlugin;
import mirimex.snake.camera.camera.plugins.IPreviewPlugin;
import mirimex.snake.camera.utils.Size;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.privenex.taflib.helpers.LogHelper;

public class PreviewPluginLegacy extends BasePreviewPlugin implements Camera.PreviewCallback {

    public static String TAG = PreviewPluginLegacy.class.getSimpleName();

    /**
     * Assigned in onCameraOpened, and the preview, focus and settings methods dereference it, so
     * onCameraOpened must run before any of them.
     */
    private Camera1Wrapper mCamera1;

    /**
     * Allocated in setupPreviewCallback and set to null in stopPreview.
     */
    private byte[] mFrameBuffer;


    @Override
    public void onCameraOpened() {
        super.onCameraOpened();

        // Throws ClassCastException if the controller's wrapper is not a Camera1Wrapper.
        mCamera1 = (Camera1Wrapper) mCameraController.getCameraWrapper();
    }

    @Override
    public void onPostSetupCamera() {

        super.onPostSetupCamera();
    }

    @Override
    public void onCloseCamera() {
        // Stops the preview only from STATE_PREVIEW, so closing an idle camera skips the stop and
        // the listener notifications.
        if(checkState(STATE_PREVIEW)) {
            stopPreview();
        }
        super.onCloseCamera();
    }

    /**
     * Reads the current parameters and copies the exposure and white-balance locks and the focus
     * and metering areas from the settings. It does this only for features the capabilities
     * report, then commits everything in one setParameters call. An empty area list is sent as
     * null, so the camera picks its own default area.
     */
    @Override
    public void applyFocusSettings() {
        LogHelper.log(TAG, "applyFocusSettings ");



        try {
            Camera.Parameters params = mCamera1.getParameters();
            // A null result leaves the camera unchanged and skips every setting below.
            if(params == null){
                LogHelper.log(TAG, "applyFocusSettings params null");
                return;
            }

            CameraCapabilities capabilities = mCameraController.getCamCapabilities();

            CameraSettings s = mCameraController.getSettings();

            if(capabilities.supports(CameraCapabilities.Feature.AUTO_EXPOSURE_LOCK)) {
                params.setAutoExposureLock(s.isAutoExposureLocked());
            }

            if(capabilities.supports(CameraCapabilities.Feature.AUTO_WHITE_BALANCE_LOCK)) {
                params.setAutoWhiteBalanceLock(s.isAutoWhiteBalanceLocked());
            }

            if(capabilities.supports( CameraCapabilities.Feature.FOCUS_AREA) ) {
                if(s.getFocusAreas().size() != 0) {
                    params.setFocusAreas(s.getFocusAreas());
                }
                else{
                    params.setFocusAreas(null);
                }
            }

            if(capabilities.supports( CameraCapabilities.Feature.METERING_AREA) ){
                if(s.getMeteringAreas().size() !=0){
                    params.setMeteringAreas(s.getMeteringAreas());
                }
                else {
                    params.setMeteringAreas(null);
                }
            }

            // Any exception from the camera is logged and swallowed here, so callers get no sign
            // that the focus settings did not apply.
            mCamera1.setParameters(params);
        } catch (Exception ex) {
            LogHelper.logx(ex);
        }
    }

    @Override
    public void resumePreview() {
        // Calls the wrapper directly instead of startPreview. None of its orientation, settings,
        // surface, listener or state steps run here.
        mCamera1.forceStartPreview();
    }

    @Override
    public void disconnect() {
        // The preview is stopped before the wrapper's unlock. reconnect reverses both steps and
        // restarts the preview through startPreview.
        stopPreview();
        mCamera1.unlock();
    }

    @Override
    public void reconnect() {
        try {
            mCamera1.reconnect();
            startPreview();
        } catch (Exception  ex) {
            LogHelper.logx(ex);
        }

    }

    @Override
    public void addListener(IPreviewPlugin.Listener l) {
        mListeners.addUnique(l);
    }

    @Override
    public void removeListener(IPreviewPlugin.Listener l) {
        mListeners.remove(l);
    }

    @Override
    public void updatePreview() {
        try {
            // Re-queues the buffer and callback only when preview frames are enabled and not
            // paused. The settings are reapplied either way.
            if(mCameraController.getSettings().getEnablePreviewFrames() && !mPauseFrames ){
                // Re-init the buffer & queue if necessary
                mCamera1.addCallbackBuffer(mFrameBuffer);
                // load the preview callback
               mCamera1 .setPreviewCallbackWithBuffer(this);
            }
            applySettings();
        } catch (Exception ex) {
            LogHelper.logx(ex);
        }
    }

    /**
     * Synchronized with stopPreview and applySettings, so a start and a stop on this plugin do not
     * interleave. Any exception emits ERROR_PREVIEW_FAILED and leaves the state unchanged, and
     * onPreviewStarted is not sent.
     */
    @Override
    public synchronized void startPreview() {
        LogHelper.log(TAG, "startPreview");

        try {
            super.startPreview();

            for(Listener listener : mListeners){
                listener.onPreStartPreview();
            }

            mCamera1.setDisplayOrientation(getPreviewOrientation());

            applySettings();

            // Assumes the view plugin supplies a SurfaceView. The holder must be attached before
            // mCamera1.startPreview is called.
            SurfaceHolder holder = ((SurfaceView)mCameraViewPlugin.getCameraView()).getHolder();
            mCamera1.setPreviewDisplay(holder);

            if(mCameraController.getSettings().getEnablePreviewFrames()){
                setupPreviewCallback();
            }

            mCamera1.startPreview();

            updateState(STATE_PREVIEW);
            for(Listener listener : mListeners){
                listener.onPreviewStarted();
            }
        } catch (Exception ex) {
            LogHelper.logx(TAG, ex);
            emitError(ERROR_PREVIEW_FAILED);
        }
    }

    @Override
    public void requestPreviewFrame() {
        // Returns early while idle, while stopping, or when the controller reports the camera
        // unavailable.
        if( checkState(STATE_IDLE)
            || checkState(STATE_STOPPING_PREVIEW)
            || !mCameraController.isAvailable()){
                return;
        }

        try {
            // Arms the plain callback; onPreviewFrame clears it again, so one call requests one
            // frame.
            mCamera1.getRawCamera().setPreviewCallback(this);

        } catch (Exception ex) {
            LogHelper.logx(ex);
        }
    }


    /**
     * Shared by lockFocus; it passes the camera's focus result on to the focus manager.
     */
    Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            mFocusManager.onAutoFocus(success);
        }
    };


    @Override
    public void lockFocus() {
        LogHelper.log(TAG, "lockFocus");

        try {
            Camera1Wrapper sc = (Camera1Wrapper) mCameraController.getCameraWrapper();
            sc.autoFocus(mAutoFocusCallback);
        } catch (Exception e) {
            // When the autofocus request fails, the focus indicator is cleared and the state goes
            // back to STATE_PREVIEW, so the focus UI does not stay stuck.
            LogHelper.logx(e);
            mFocusUI.clearFocus();
            updateState(STATE_PREVIEW);
        }
    }

    @Override
    public void unlockFocus() {
        LogHelper.log(TAG, "unlockFocus");
        // Changes only the state and makes no camera call.
        updateState(STATE_PREVIEW);
    }

    @Override
    public void cancelFocus() {
        LogHelper.log(TAG, "cancelFocus");
        try {
            mCamera1.cancelAutoFocus();
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        updateState(STATE_PREVIEW);
    }

    @Override
    protected void setupPreviewTarget(){
        super.setupPreviewTarget();
        // Caches the preview size from the settings; processPreviewFrame reads it for the frame
        // width and height.
        mCurrentPreviewSize  = mCameraController.getSettings().getCurrentPreviewSize();
    }

    public void processPreviewFrame(byte[] data){

        // Collects the orientation, preview size and front-camera flag, and takes the target size
        // from the on-screen camera view. The target size is swapped when CamUtil reports that the
        // capabilities need swapped dimensions.
        int orientation = mPreviewOrientation;
        int width =  mCurrentPreviewSize.width();
        int height = mCurrentPreviewSize.height();
        boolean mirror = mIsFront;

        View targetView =  mModule.getViewPort().getCameraViewPort().getCameraView();
        Size targetSize = new Size(targetView.getWidth(),targetView.getHeight());

        if(CamUtil.needSwapDimensions(mCameraController.getCamCapabilities()) ){
            targetSize.swap();
        }
    }

    /**
     * Reads the parameters, lets Cam1Util fill them from the capabilities and settings, and writes
     * them back; failures are only logged.
     */
    private synchronized void applySettings(){
        LogHelper.log(TAG,"applySettings");

        try {
            Camera.Parameters params = mCamera1.getParameters();
            Cam1Util.applySettingsToParameters(mCamera1, mCameraController.getCamCapabilities(),
                    mCameraController.getSettings(), params);
            mCamera1.setParameters(params);
        } catch (Exception ex) {
            LogHelper.logx(ex);
        }
    }

    @Override
    public synchronized void stopPreview() {
        super.stopPreview();
        mCamera1.getRawCamera().setPreviewCallback(null);
        mFrameBuffer = null;
        mCamera1.stopPreview();
        updateState(STATE_IDLE);
        for(Listener listener : mListeners){
            listener.onPreviewStopped();
        }

    }

    void setupPreviewCallback() {
        try {
            Camera.Size size = mCamera1.getParameters().getPreviewSize();
            // The buffer holds one full frame: width times height times bits per pixel, divided by
            // 8. For example, 640x480 in NV21, at 12 bits per pixel, needs 460800 bytes.
            int bufferSize = (size.width * size.height *
                    ImageFormat.getBitsPerPixel(mCamera1.getParameters()
                            .getPreviewFormat())) / 8;
            mFrameBuffer = new byte[bufferSize];
            mCamera1.addCallbackBuffer(mFrameBuffer);
            // Clears any earlier callback before setting this one. Only OutOfMemoryError is caught
            // here, so other exceptions reach startPreview and emit ERROR_PREVIEW_FAILED.
            mCamera1.getRawCamera().setPreviewCallback(null);
            mCamera1.getRawCamera().setPreviewCallback(this);
        } catch (OutOfMemoryError ex) {
            LogHelper.logx(new Exception(ex.getMessage()));
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Clears the callback before processing the frame, which makes each delivery a single
        // shot.
        mCamera1.getRawCamera().setPreviewCallback(null);
        processPreviewFrame(data) ;
    }
}
