/*
 * Records video with MediaRecorder on the older Camera API. The state moves from READY through
 * PRE_RECORDING to RECORDING and back to READY. startRecording writes the location and rotation
 * into the settings, applies them, prepares the recorder on the unlocked camera and starts it.
 * stopRecording, rollback and failed starts reconnect the camera so the app gets it back. mCamera1
 * is set in onPostSetupCamera, and every recording path dereferences it.
 */
package mirimex.snake.camera.camera1;

import mirimex.snake.camera.camera.CamUtil;
import mirimex.snake.camera.camera.plugins.BaseVideoPlugin;
import mirimex.snake.camera.camera.plugins.IVideoPlugin;

import android.hardware.Camera;
import android.media.MediaRecorder;

import com.privenex.taflib.helpers.LogHelper;

import java.io.File;

public class VideoPluginLegacy extends BaseVideoPlugin {

    public static String TAG = VideoPluginLegacy.class.getSimpleName();

    /**
     * Set in onPostSetupCamera and also stored as the base class's mCamera.
     */
    protected Camera1Wrapper mCamera1;

    @Override
    protected void onPreviewStarted(){
        LogHelper.log(TAG, "onPreviewStarted " + mState);
        // A preview restart during a pending or running recording must not reset the state to
        // READY.
        if(!checkState(STATE_RECORDING) && !checkState(STATE_PRE_RECORDING)){
            updateState(STATE_READY);
        }
    }

    @Override
    protected void onPreStartPreview(){

    }

    /**
     * Returns false when the state is not READY or when any step throws. On a throw it reconnects
     * the camera and goes back to READY.
     */
    @Override
    public synchronized boolean startRecording(){

        boolean result;
        try {
            if(!checkState(STATE_READY)){
                LogHelper.log(TAG, "Video plugin not ready " + mState);
                result = false;
            } else {

                // PRE_RECORDING makes a second startRecording return false, and keeps
                // onPreviewStarted from resetting the state.
                updateState(STATE_PRE_RECORDING);

                if(mAppController.getLocationManager().isEnabled()){
                    mLocation = mAppController.getLocationManager().getCurrentLocation();
                    CamUtil.setGpsParameters(mCameraController.getSettings(), mLocation);
                }

                // Get orientation.
                int orientationDegree = mAppController.getOrientationManager().getDeviceOrientation().getDegrees();

                // The rotation comes from the device orientation and is stored as the JPEG
                // rotation, so the applySettings call below sends it to the camera.
                mVideoRotation = CamUtil.getJpegOrientation(mCameraController.getCamCapabilities(), orientationDegree);
                mCameraController.getSettings().setJpegRotation(mVideoRotation);
                applySettings();

                prepareMediaRecorder();

                // stopRecording measures the reported duration from this timestamp.
                mRecordingStartTime = System.currentTimeMillis();

                mMediaRecorder.start();

                updateState(STATE_RECORDING);

                mIsRecording = true;
                for(IVideoPlugin.Listener listener : mListeners){
                    listener.onRecordStarted();
                }
                result = true;
            }
        } catch (Exception ex) {
            LogHelper.logx(ex);
            // Takes the camera back after prepareMediaRecorder may have unlocked it for the
            // recorder.
            mCamera1.reconnect();
            result = false;
            updateState(STATE_READY);

        }
        return  result;
    }

    @Override
    public synchronized void stopRecording() {

        // Does nothing unless recording, so a repeated stop, or a stop during PRE_RECORDING, has
        // no effect.
        if ( !checkState(STATE_RECORDING)) {
            return;
        }

        try {

            mMediaRecorder.stop();
            long duration = System.currentTimeMillis() - mRecordingStartTime;
            for(IVideoPlugin.Listener listener : mListeners){
                listener.onRecordStopped( new File(mVideoPath), mVideoSize, duration);
            }
        } catch (Exception ex) {
            LogHelper.logx(ex);
            // On failure the file is deleted and no onRecordStopped is sent.
            deleteVideoFile(mVideoPath);
        } finally {
            // Runs on success and failure alike: the camera is reclaimed and the state returns to
            // READY.
            mCamera1.reconnect();
            mIsRecording = false;
            updateState(STATE_READY);
        }
    }


    @Override
    protected boolean prepareMediaRecorder() {

        mVideoPath = mAppController.getGalleryController().createVideoPath();

        // Reset clears the previous recorder configuration. An already unlocked camera is
        // reconnected first, so the unlock below always starts from a locked camera.
        mMediaRecorder.reset();
        if(mCamera1.isUnlocked())
            mCamera1.reconnect();
        mCamera1.unlock();

        // The camera has to be unlocked before it is handed to MediaRecorder.
        mMediaRecorder.setCamera(mCamera1.getRawCamera());

        // Set sources
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // The source is set before this call because MediaRecorder requires sources before the
        // output format and encoders.
        setupMediaRecorder();

        // Prepare configured MediaRecorder
        boolean result = true;
        try{
            mMediaRecorder.prepare();
        } catch (Exception ex) {
            // A failed prepare releases the recorder and reports false.
            releaseMediaRecorder();
            result = false;
        }

        return result;
    }

    @Override
    public void onPostSetupCamera() {
        // Assigned before super.onPostSetupCamera, so the base setup already sees the wrapper.
        mCamera1 = (Camera1Wrapper)mCameraController.getCameraWrapper();
        mCamera = mCamera1;
        super.onPostSetupCamera();
    }

    @Override
    public void rollback() {
        try {
            if(mIsRecording){
                try {
                    mMediaRecorder.stop();
                } catch (Exception ex) {
                    // Throws when nothing was recorded yet; the camera is still reclaimed below.
                    LogHelper.logx(ex);
                }
            }
            // Cleared whether or not the stop above succeeded.
            mIsRecording = false;

            // Takes the camera back only if it was unlocked for the recorder.
            if(mCamera1.isUnlocked())
                mCamera1.reconnect();
            updateState(STATE_READY);
        } catch (Exception ex) {
            LogHelper.logx(ex);
        }
    }

    /**
     * Pushes the current settings, including the rotation set in startRecording, into the camera
     * parameters; failures are only logged.
     */
    protected synchronized void applySettings() {
        try {
            Camera.Parameters params = mCamera1.getParameters();
            Cam1Util.applySettingsToParameters(mCamera1, mCameraController.getCamCapabilities(), mCameraController.getSettings(), params);
            mCamera1.setParameters(params);
        } catch (Exception ex) {
            LogHelper.logx(ex);
        }
    }


}
