/*
 * Base class for video recording plugins. It holds the MediaRecorder, camera controller, preview
 * and view plugin links, and the listeners that are told of errors. The expected order is
 * setPreviewPlugin and setup, then start, which registers for preview events and creates the
 * recorder and background handler, and finally stop, which undoes all three. Preview events reach
 * overridable hooks through mPreviewPluginListener. startRecording, stopRecording and
 * prepareMediaRecorder do nothing here, and setupMediaRecorder configures the recorder from the
 * stored path, rotation and the size in settings. The plugin's state lives in mState behind
 * synchronized updateState and checkState.
 */
package mirimex.snake.camera.camera.plugins;

import mirimex.snake.camera.App;
import mirimex.snake.camera.AppController;
import mirimex.snake.camera.camera.ICameraController;
import mirimex.snake.camera.camera.ICameraWrapper;
import mirimex.snake.camera.camera.VideoUtil;
import mirimex.snake.camera.camera.modules.IModule;
import mirimex.snake.camera.utils.Size;

import android.content.Context;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

import java.io.File;

public class BaseVideoPlugin implements IVideoPlugin {

    public static String TAG = BaseVideoPlugin.class.getSimpleName();

    protected ICameraWrapper mCamera;
    protected Context mContext;
    protected Size mCurrentPictureSize;
    protected Location mLocation;
    protected MediaRecorder mMediaRecorder;
    protected String mVideoPath;
    protected int mVideoRotation;
    protected boolean mIsRecording;
    protected long mRecordingStartTime;
    /**
     * Bound to the looper of the thread that constructs the plugin.
     */
    protected Handler mUiHandler = new Handler(Looper.myLooper());
    protected WeakArrayList<Listener> mListeners = new WeakArrayList<>();
    protected ICameraController mCameraController;
    protected AppController mAppController;
    protected IPreviewPlugin mPreviewPlugin;
    protected ICameraViewPlugin mCameraViewPlugin;
    protected IModule mModule;
    protected Surface mRecorderTarget;
    protected boolean mIsSetup;
    /**
     * Null until start calls updateState, so checkState and isReady must not run before start,
     * because unboxing a null Integer throws NullPointerException.
     */
    protected Integer mState;
    protected Handler mBackgroundHandler;

    /**
     * Passes preview plugin callbacks on to this class's overridable hooks, so subclasses override
     * onPreviewStarted and the others rather than replacing this listener.
     */
    protected IPreviewPlugin.Listener mPreviewPluginListener = new IPreviewPlugin.Listener() {
        @Override
        public void onPreviewStarted() {
            BaseVideoPlugin.this.onPreviewStarted();
        }

        @Override
        public void onPreviewStopped() {
            BaseVideoPlugin.this.onPreviewStopped();
        }

        @Override
        public void onFocusLocked() {
            BaseVideoPlugin.this.onFocusLocked();
        }

        @Override
        public void onError(int errorCode) {

        }

        @Override
        public void onPreStartPreview() {
            BaseVideoPlugin.this.onPreStartPreview();
        }

        @Override
        public void captureAfterFocus() {
            BaseVideoPlugin.this.captureAfterFocus();
        }
    };
    protected void onPreviewStarted(){};
    protected void onPreStartPreview(){};
    protected void onPreviewStopped(){};

    /**
     * Stays 0x0 until setupMediaRecorder reads the configured size for the current camera.
     */
    protected Size mVideoSize = new Size(0, 0);

    @Override
    public int getVideoRotation() {
        return mVideoRotation;
    }

    @Override
    public void setCameraViewPlugin(ICameraViewPlugin plugin) {
        mCameraViewPlugin = plugin;
    }

    @Override
    public void setPreviewPlugin(IPreviewPlugin plugin) {
        mPreviewPlugin = plugin;
    }

    @Override
    public void setup(AppController controller, IModule module) {
        mAppController = controller;
        mCameraController = mAppController.getCameraController();

        mModule = module;
    }

    @Override
    public void start() {
        updateState(STATE_IDLE);
        mPreviewPlugin.addListener(mPreviewPluginListener);
        mMediaRecorder = new MediaRecorder();

        startBackgroundThread();
    }

    @Override
    public  void onStarted() {

    }

    @Override
    public synchronized void stop() {
        mPreviewPlugin.removeListener(mPreviewPluginListener);
        releaseMediaRecorder();
        stopBackgroundThread();
    }

    @Override
    public void onCameraOpened() {

    }

    @Override
    public void onCloseCamera() {

    }

    @Override
    public void onViewSizeChanged(int w, int h) {

    }

    @Override
    public void onSettingsChanged() {

    }

    @Override
    public void addListener(Listener listener) {
        mListeners.addUnique(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public synchronized boolean startRecording() {
        return false;
    }
    @Override
    public synchronized void stopRecording() {

    }

    /**
     * A failed delete is only logged at verbose level, and the caller is not told.
     */
    protected void deleteVideoFile(String fileName) {
        File f = new File(fileName);
        if (!f.delete()) {
            Log.v(TAG, "Could not delete " + fileName);
        }
    }

    /**
     * Callers must set mVideoPath and mVideoRotation first, because both are written into the
     * recorder. With no matching CamcorderProfile and audio off, the fallback gives MPEG-4 with
     * H.264 at 30 fps and 10,000,000 bits per second at the configured size.
     */
    protected void setupMediaRecorder() {
        String camId = mCameraController.getCamId();
        mVideoSize = App.getSettings().getVideoSize(camId);

        // Set sources
        // Ordering:
        //      when using a profile,  MediaRecorder.setProfile is after source settings
        //      otherwise, output format must first be set
        CamcorderProfile profile = VideoUtil.getProfileForSize(mCameraController.getCamId(), mVideoSize);
        // A profile from VideoUtil supplies format, codecs, frame rate and bit rate; with audio
        // on, setProfile applies them all after the audio source is set.
        if (profile != null) {
            if(App.getSettings().getRecordAudio()) {
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                mMediaRecorder.setProfile(profile);
                mMediaRecorder.setVideoSize(mVideoSize.width(), mVideoSize.height());
            }else {
                if(App.getSettings().getRecordAudio())
                    mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                mMediaRecorder.setOutputFormat(profile.fileFormat);
                mMediaRecorder.setVideoEncoder(profile.videoCodec);
                mMediaRecorder.setVideoSize(mVideoSize.width(), mVideoSize.height());
                mMediaRecorder.setVideoFrameRate(profile.videoFrameRate);
                mMediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
                if(App.getSettings().getRecordAudio())
                    mMediaRecorder.setAudioEncoder(profile.audioCodec);
            }
        } else {
            if(App.getSettings().getRecordAudio())
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setVideoSize(mVideoSize.width(), mVideoSize.height());
            mMediaRecorder.setVideoFrameRate(30);
            mMediaRecorder.setVideoEncodingBitRate(10000000);
            if(App.getSettings().getRecordAudio())
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }

        // Set optional parameters
        mMediaRecorder.setMaxDuration(0);
        mMediaRecorder.setMaxFileSize(0);

        // Rotation in degrees, stored as a hint that players apply on playback.
        mMediaRecorder.setOrientationHint(mVideoRotation);

        // Set output file
        mMediaRecorder.setOutputFile(mVideoPath);
    }


    /**
     * Focus is released as soon as it locks, so the preview plugin goes back to its normal focus
     * mode.
     */
    protected void onFocusLocked() {
        mPreviewPlugin.unlockFocus();
    }

    protected void captureAfterFocus() {

    }

    /**
     * Reset comes before release, and the field is set to null so that a repeated call, for
     * example from stop, does nothing.
     */
    protected void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    protected boolean prepareMediaRecorder() {

        return false;
    }

    /**
     * Tells each registered listener of the error in turn, on the calling thread.
     */
    protected void emitError(int errorCode) {
        for (Listener listener : mListeners) {
            listener.onError(errorCode);
        }
    }

    @Override
    public boolean isRecording() {
        return mIsRecording;
    }

    @Override
    public void onPostSetupCamera() {

    }

    @Override
    public boolean isReady() {
        // True only in STATE_READY; start sets STATE_IDLE, so a subclass has to move the state to
        // ready.
        return checkState(STATE_READY);
    }

    @Override
    public void rollback() {

    }

    @Override
    public void onViewInitialized() {

    }

    protected void startBackgroundThread(){
        // Work posted to this handler runs on the app controller's shared background thread, not
        // on the thread that calls start.
        mBackgroundHandler = new Handler(mAppController.getBackgroundThread().getLooper());
    }

    protected void stopBackgroundThread() {
        // Only the queued callbacks and messages are dropped; the shared thread keeps running and
        // the handler object is kept.
        if (mBackgroundHandler != null) {
            mBackgroundHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Synchronized together with checkState so that writes and reads of mState from the UI and
     * background threads do not interleave.
     */
    protected synchronized void updateState(int state) {
        LogHelper.log(TAG, "updateState "+ state);
        mState = state;
    }

    protected synchronized boolean checkState(int state) {
        return mState == state;
    }
}
