/*
 * Records video by feeding MediaRecorder's input surface from the camera2 session. startRecording
 * prepares the recorder, exposes its surface as this plugin's target and restarts the preview;
 * when the new preview has started, onPreviewStarted starts the recorder. stopRecording stops the
 * recorder, clears the target and restarts the preview so the session drops the recorder surface.
 * The plugin is registered as a target with the preview plugin while the camera is open.
 */
package mirimex.snake.camera.camera2;

import mirimex.snake.camera.camera.CamUtil;
import mirimex.snake.camera.camera.plugins.BaseVideoPlugin;
import mirimex.snake.camera.camera.plugins.IPreviewPlugin;
import mirimex.snake.camera.camera.plugins.IVideoPlugin;

import android.annotation.TargetApi;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.Surface;

import com.privenex.taflib.helpers.LogHelper;

import java.io.File;

/**
 * Records through MediaRecorder's surface, which joins the preview session as the VIDEO target
 * while recording. The recorder starts once the preview runs again with it (state 3 -> 2).
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VideoPlugin extends BaseVideoPlugin implements ITargetPlugin {
    public static String TAG = VideoPlugin.class.getSimpleName();

    protected IPreviewPlugin2 mPreviewPlugin2;

    @Override
    public void setPreviewPlugin(IPreviewPlugin plugin) {
        super.setPreviewPlugin(plugin);
        // The preview plugin must implement IPreviewPlugin2, or this cast throws.
        mPreviewPlugin2 = (IPreviewPlugin2) plugin;
    }

    @Override
    public void onCameraOpened() {
        super.onCameraOpened();
        mCamera = mCameraController.getCameraWrapper();
        // Registered on every open so createSession includes the recorder surface whenever one
        // exists.
        mPreviewPlugin2.addTargetPlugin(this);
    }

    @Override
    public void onCloseCamera() {
        mPreviewPlugin2.removeTargetPlugin(this);
        super.onCloseCamera();
    }

    @Override
    protected void onPreviewStarted() {
        LogHelper.log(TAG, "onPreviewStarted " + mState);
        // Pre-recording with a surface means the restarted preview carries the recorder, so
        // recording can begin; outside both recording states the plugin becomes ready; while
        // recording nothing changes.
        if (checkState(STATE_PRE_RECORDING) && mRecorderTarget != null) {
            startRecorder();
        } else if (!checkState(STATE_RECORDING) && !checkState(STATE_PRE_RECORDING)) {
            updateState(STATE_READY);
        }
    }

    ////////////////////////////////////////////////////////
    ////        ITargetPlugin
    //////////////////////////////////////////////////////
    @Override
    public Surface getSurface() {
        // Null except between a successful prepare and the end of recording, so the session
        // includes the recorder only then.
        return mRecorderTarget;
    }

    @Override
    public Surface getTarget() {
        return mRecorderTarget;
    }

    @Override
    public boolean targetNeedsUpdate() {
        // Always false: recording changes restart the preview explicitly rather than relying on
        // updatePreview to rebuild.
        return false;
    }

    @Override
    public void updateTarget() {
    }

    @Override
    public IPreviewPlugin.Mode getMode() {
        return IPreviewPlugin.Mode.VIDEO;
    }

    ////////////////////////////////////////////////////////
    ////        Recording
    //////////////////////////////////////////////////////
    @Override
    public synchronized boolean startRecording() {
        boolean result;
        try {
            if (!checkState(STATE_READY)) {
                LogHelper.log(TAG, "Video plugin not ready " + mState);
                result = false;
            } else {
                // Set before the preview restarts so onPreviewStarted knows to start the recorder.
                updateState(STATE_PRE_RECORDING);

                if (mAppController.getLocationManager().isEnabled()) {
                    mLocation = mAppController.getLocationManager().getCurrentLocation();
                    CamUtil.setGpsParameters(mCameraController.getSettings(), mLocation);
                }
                int orientationDegree = mAppController.getOrientationManager().getDeviceOrientation().getDegrees();
                mVideoRotation = CamUtil.getJpegOrientation(mCameraController.getCamCapabilities(), orientationDegree);

                if (!prepareMediaRecorder()) {
                    throw new IllegalStateException("MediaRecorder not prepared");
                }
                // The recorder's input surface exists only after prepare, which is why it is read
                // here.
                mRecorderTarget = mMediaRecorder.getSurface();
                // The new session with the recorder surface brings onPreviewStarted -> startRecorder.
                mPreviewPlugin.startPreview();
                result = true;
            }
        } catch (Exception ex) {
            LogHelper.logx(ex);
            // Any failure leaves no recorder target and the plugin ready, so the next session
            // omits the recorder.
            mRecorderTarget = null;
            updateState(STATE_READY);
            result = false;
        }
        return result;
    }

    protected synchronized void startRecorder() {
        try {
            mRecordingStartTime = System.currentTimeMillis();
            mMediaRecorder.start();
            updateState(STATE_RECORDING);
            mIsRecording = true;
            for (IVideoPlugin.Listener listener : mListeners) {
                listener.onRecordStarted();
            }
        } catch (Exception ex) {
            LogHelper.logx(ex);
            mRecorderTarget = null;
            updateState(STATE_READY);
            emitError(1);
            // With the target cleared, the restarted preview builds a session without the recorder
            // surface.
            mPreviewPlugin.startPreview();
        }
    }

    @Override
    public synchronized void stopRecording() {
        // Only a recording started successfully, in state 2, is stopped.
        if (!checkState(STATE_RECORDING)) {
            return;
        }
        try {
            mMediaRecorder.stop();
            long duration = System.currentTimeMillis() - mRecordingStartTime;
            for (IVideoPlugin.Listener listener : mListeners) {
                listener.onRecordStopped(new File(mVideoPath), mVideoSize, duration);
            }
        } catch (Exception ex) {
            LogHelper.logx(ex);
            // MediaRecorder.stop throws when no valid data was recorded.
            deleteVideoFile(mVideoPath);
        } finally {
            // Runs whether or not stop succeeded, so the plugin always returns to ready with no
            // target.
            mIsRecording = false;
            mRecorderTarget = null;
            updateState(STATE_READY);
            // The preview goes on in a session without the recorder.
            mPreviewPlugin.startPreview();
        }
    }

    @Override
    protected boolean prepareMediaRecorder() {
        mVideoPath = mAppController.getGalleryController().createVideoPath();

        // reset returns the recorder to its initial state so it can be configured again; the video
        // source is set before the rest of the setup, as MediaRecorder requires.
        mMediaRecorder.reset();
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        setupMediaRecorder();

        boolean result = true;
        try {
            mMediaRecorder.prepare();
        } catch (Exception ex) {
            LogHelper.logx(ex);
            // On failure the recorder is released, and false makes startRecording throw and fall
            // back to ready.
            releaseMediaRecorder();
            result = false;
        }
        return result;
    }
}
