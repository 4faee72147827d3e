/*
 * Implements still-photo capture on top of a preview plugin, with a small state value that decides
 * when a picture may be taken. After setup and the plugin setters, start resets the state to idle,
 * registers a listener on the preview plugin and creates a handler on the app's background thread;
 * stop undoes those steps. The preview plugin drives the flow: a pre-start callback sets up the
 * photo target, a preview-started callback marks the plugin ready, and a capture-after-focus
 * callback leads to captureStillPicture. takePicture moves the state to starting-capture and asks
 * the preview plugin to focus and capture, and onCaptureCompleted returns to ready and resumes the
 * preview.
 */
package mirimex.snake.camera.camera.plugins;

import mirimex.snake.camera.AppController;
import mirimex.snake.camera.camera.FocusOverlayManager;
import mirimex.snake.camera.camera.ICameraController;
import mirimex.snake.camera.camera.ICameraWrapper;
import mirimex.snake.camera.camera.modules.IModule;
import mirimex.snake.camera.utils.Size;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

public class BasePhotoPlugin  implements IPhotoPlugin
{
    static public String TAG = BasePhotoPlugin.class.getSimpleName();

    protected AppController mAppController;
    protected IPreviewPlugin mPreviewPlugin;
    protected ICameraViewPlugin mCameraViewPlugin;

    protected ICameraController mCameraController;
    protected Size mCurrentPhotoSize;
    protected Handler mBackgroundHandler;
    /**
     * Holds one of the STATE_ constants; as a boxed Integer that checkState unboxes, it must be
     * set by start or updateState before checkState or isReady runs.
     */
    protected Integer mState;
    protected ICameraWrapper mCamera;
    protected boolean mIsPhotoTargetSetup;
    protected FocusOverlayManager mFocusManager;
    protected int mJpegRotation;
    protected IModule mModule;

    /**
     * Bound to the looper of the thread that constructs the plugin; onCaptureCompleted posts its
     * preview resume here.
     */
    protected Handler mUiHandler = new Handler(Looper.myLooper());

    /**
     * Listeners notified of errors through emitError; stop clears the list.
     */
    public WeakArrayList<Listener> mListeners = new WeakArrayList<>();
    protected Context mContext;



    /**
     * Registered with the preview plugin in start and removed in stop; each callback forwards to
     * an overridable method of this class, except onError, which is ignored.
     */
    protected IPreviewPlugin.Listener mPreviewPluginListener = new IPreviewPlugin.Listener()
        {
        @Override
        public void onPreviewStarted()
        {
            BasePhotoPlugin.this.onPreviewStarted();
        }

        @Override
        public void onPreviewStopped()
        {
           BasePhotoPlugin.this.onPreviewStopped();
        }

            @Override
            public void onPreStartPreview()
            {
                BasePhotoPlugin.this.onPreStartPreview();
            }

            @Override
        public void onError(int error)
        {
        }
        @Override
        public void captureAfterFocus()
        {
            BasePhotoPlugin.this.onCaptureAfterFocus();
        }
        @Override
        public void onFocusLocked()
        {
           BasePhotoPlugin.this.onFocusLocked();
        }

    };

    /**
     * Acts only when the camera is available and the state is ready or focus-locked; otherwise it
     * returns false. The state switches to starting-capture before focusAndCapture is asked, so a
     * second call during the capture is refused. The result is whatever focusAndCapture reports,
     * which can be false after the state has already changed; rollback puts the state back to
     * ready.
     */
    public boolean takePicture()
    {
        boolean isDone = false;
        LogHelper.log(TAG, "takePicture ");

        if ( !mCameraController.isAvailable() )
            return isDone;

        if ( checkState(STATE_READY) || checkState(STATE_FOCUS_LOCKED) ) {
            updateState(STATE_STARTING_CAPTURE);
            if (mCameraController.getPreviewSettings().getEnablePreviewFrames()) {
                mPreviewPlugin.pausePreviewFrames();
            }

            isDone = mPreviewPlugin.focusAndCapture();

        }
        else
        {
            LogHelper.log(TAG, "State prevents takePicture " + mState);
        }
        return isDone;
    }

    /**
     * Same gating and state change as takePicture(), but the view coordinates (x, y) are passed on
     * to the preview plugin's focusAndCapture.
     */
    public boolean takePicture(int x, int y)
    {
        boolean isDone = false;
        LogHelper.log(TAG, "takePicture ");

        if ( !mCameraController.isAvailable() )
            return isDone;

        if ( checkState(STATE_READY) || checkState(STATE_FOCUS_LOCKED) ) {
            updateState(STATE_STARTING_CAPTURE);

            if (mCameraController.getPreviewSettings().getEnablePreviewFrames()) {
                mPreviewPlugin.pausePreviewFrames();
            }

            isDone = mPreviewPlugin.focusAndCapture(x, y);

        }
        else
        {
            LogHelper.log(TAG, "State prevents takePicture " + mState);
        }

        return isDone;
    }

    @Override
    public int getJpegRotation()
    {
        return mJpegRotation;
    }

    @Override
    public void setCameraViewPlugin(ICameraViewPlugin cameraViewPlugin)
    {
        mCameraViewPlugin = cameraViewPlugin;
    }

    @Override
    public void setPreviewPlugin(IPreviewPlugin previewPlugin)
    {
        mPreviewPlugin = previewPlugin;
    }

    public void setup(AppController appController, IModule module)
    {
        mAppController = appController;
        mCameraController = mAppController.getCameraController();
        mModule = module;


    }

    @Override
    public void start()
    {
        updateState(STATE_IDLE);
         // Reset to an empty size until setupPhotoTarget records the size from the picture
         // settings.
         mCurrentPhotoSize =  new Size(0,0);
         mPreviewPlugin.addListener(mPreviewPluginListener);
        startBackgroundThread();
    }

    @Override
    public void onStarted()
    {

    }

    @Override
    public void stop()
    {
        mListeners.clear();
        mPreviewPlugin.removeListener(mPreviewPluginListener);

        // Releases the target only if it was set up, so releasePhotoTarget stays paired with
        // setupPhotoTarget.
        if ( mIsPhotoTargetSetup )
            releasePhotoTarget();

        stopBackgroundThread();
    }

    @Override
    public void onCameraOpened()
    {
        mCamera = mCameraController.getCameraWrapper();
        // A newly opened camera needs its own photo target, so the flag is cleared and
        // onPreStartPreview sets the target up again before the next preview.
        mIsPhotoTargetSetup = false;
    }

    public void onCloseCamera()
    {

    }

    @Override
    public void onViewSizeChanged(int width, int height)
    {
    }

    @Override
    public void onSettingsChanged()
    {
        // check for picture size
        if ( ! mCameraController.getPictureSettings().getCurrentPhotoSize().equals(mCurrentPhotoSize)) {
            releasePhotoTarget();
            setupPhotoTarget();
        }
    }

    @Override
    public void onPostSetupCamera()
    {
    }



    @Override
    public boolean isReady()
    {
        return checkState(STATE_READY);
    }
    public void rollback()
    {
        updateState(STATE_READY);
    }
    public void onViewInitialized()
    {

    }


    protected void onCaptureCompleted()
    {
        LogHelper.log(TAG, "onCaptureCompleted");
        try
        {
            // The state returns to ready before focus is unlocked, so takePicture is accepted
            // again even while the preview is still being resumed.
            updateState(STATE_READY);
            // After this, the camera will go back to the normal state of preview.
            mPreviewPlugin.unlockFocus();

            // Preview and frame resumption are posted to the UI handler with a 10 ms delay instead
            // of running inline, so exceptions thrown inside this runnable are not caught by the
            // surrounding try block.
            mUiHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mPreviewPlugin.resumePreview();


                    if (mCameraController.getPreviewSettings().getEnablePreviewFrames()) {
                        mPreviewPlugin.resumePreviewFrames();
                    }
                }
            }, 10);


        }
        catch(Exception e)
        {
            LogHelper.logx(e);
        }
    }


    protected void onFocusLocked()
    {
    }
    protected void onCaptureAfterFocus()
    {
        // Capture runs only after focus has settled; it is reached from the preview plugin's
        // captureAfterFocus callback.
        captureStillPicture();
    }

    protected void captureStillPicture()
    {

    }


    protected void emitError(int error)
    {
        for (Listener listener : mListeners )
            listener.onError(error);
    }


    protected void startBackgroundThread()
    {
        // Reuses the app controller's shared background looper instead of owning a thread;
        // stopBackgroundThread only removes pending callbacks and messages.
        mBackgroundHandler = new Handler(mAppController.getBackgroundThread().getLooper());
    }

    protected void stopBackgroundThread()
    {
        if (mBackgroundHandler != null)
            mBackgroundHandler.removeCallbacksAndMessages(null);
    }


    /**
     * updateState and checkState synchronize on this plugin, so a state write and a state read
     * from different threads do not overlap.
     */
    protected synchronized void updateState(int state)
    {
        LogHelper.log(TAG, "updateState " + state);
        mState = state;
    }

    protected synchronized boolean checkState(int state)
    {
        return (mState == state);
    }


    protected void onPreviewStarted()
    {
        // The preview plugin signalling that preview started is what puts this plugin in the ready
        // state that takePicture requires.
        updateState(STATE_READY);
    }

    protected void onPreviewStopped()
    {

    }

    protected void onPreStartPreview()
    {
        // Sets the photo target up at most once per camera open; onCameraOpened and
        // releasePhotoTarget clear the flag that allows it again.
        if ( ! mIsPhotoTargetSetup )
            setupPhotoTarget();
    }

    protected void setupPhotoTarget()
    {
        LogHelper.log(TAG, "setupPhotoTarget");
        mCurrentPhotoSize = mCameraController.getPictureSettings().getCurrentPhotoSize();

        mIsPhotoTargetSetup = true;
    }

    protected void releasePhotoTarget()
    {
        LogHelper.log(TAG, "releasePhotoTarget");

        mIsPhotoTargetSetup = false;
    }


    public void addListener(Listener listener)
    {
        mListeners.addUnique(listener);
    }
    public void removeListener(Listener listener)
    {
        mListeners.remove(listener);
    }




}
