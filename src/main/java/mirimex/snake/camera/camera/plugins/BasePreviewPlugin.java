/*
 * Manages the camera preview lifecycle and focusing, keeping an integer state that moves among
 * idle, ready-for-preview, starting, running, focus-locked and stopping. After setup and start,
 * which creates the background handler that the focus manager runs on, onPostSetupCamera computes
 * the preview orientation, prepares the preview target, builds a FocusOverlayManager and
 * optionally starts the preview. Focus requests go to that manager, which calls back through
 * mFocusOverlayListener to write focus and metering areas into the preview, picture and record
 * settings, lock or unlock focus, and tell listeners to capture. Preview target setup, preview
 * updates and focus locking are empty hooks here for subclasses.
 */
package mirimex.snake.camera.camera.plugins;

import mirimex.snake.camera.AppController;
import mirimex.snake.camera.camera.CamUtil;
import mirimex.snake.camera.camera.CameraCapabilities;
import mirimex.snake.camera.camera.FocusOverlayManager;
import mirimex.snake.camera.camera.ICameraController;
import mirimex.snake.camera.camera.modules.IModule;
import mirimex.snake.camera.media.SoundClips;
import mirimex.snake.camera.utils.Size;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

import java.util.ArrayList;
import java.util.List;

public class BasePreviewPlugin  implements IPreviewPlugin
{
    static public String TAG = BasePreviewPlugin.class.getSimpleName();

    protected AppController mAppController;
    protected ICameraViewPlugin mCameraViewPlugin;
    protected ICameraController mCameraController;


    protected Handler mBackgroundHandler;

    protected Size mCurrentPreviewSize;
    protected Size mCurrentPictureSize;

    protected int mPreviewOrientation;
    /**
     * Holds one of the STATE_ constants; it is changed through the synchronized updateState, while
     * pausePreviewFrames and resumePreviewFrames read it directly.
     */
    protected int mState;

    protected Handler mBackgroundHandler2;


    /**
     * Set to true by onCameraOpened and requestPreviewFrame to ask for a preview frame.
     */
    protected Boolean mPreviewFrameRequested = false;

    /**
     * True while frame delivery is paused; a change takes effect through updatePreview only when
     * the preview is running.
     */
    protected boolean mPauseFrames;
    protected boolean mAutoStartPreview;
    protected FocusOverlayManager mFocusManager;
    protected boolean mIsFront;
    protected IModule mModule;
    /**
     * Focus UI handed to each new FocusOverlayManager; initView supplies it, and setupFocus passes
     * whatever is held at that moment.
     */
    protected FocusOverlayManager.FocusUI mFocusUI;

    @Override
    public void setCameraViewPlugin(ICameraViewPlugin cameraViewPlugin)
    {
        mCameraViewPlugin = cameraViewPlugin;
    }

    public void setup(AppController appController, IModule module)
    {
        mAppController = appController;
        mCameraController = mAppController.getCameraController();
        mModule = module;
    }

    protected Handler mUiHandler = new Handler(Looper.myLooper());
    protected Mode mMode;

    protected WeakArrayList<Listener> mListeners = new WeakArrayList<>();
    protected WeakArrayList<FrameListener> mFrameListeners = new WeakArrayList<>();


    /**
     * Callbacks from the focus manager that turn its requests into settings changes, lock and
     * unlock calls, and listener notifications.
     */
    protected FocusOverlayManager.Listener mFocusOverlayListener = new FocusOverlayManager.Listener()
        {
            @Override
            public void setFocusParameters()
            {
                LogHelper.log(TAG, "setFocusParameters ");

                if ( mFocusManager.getFocusAreas() != null ) {
                    Camera.Area area = mFocusManager.getFocusAreas().get(0);
                }
                // Areas are written only when the camera capabilities support them, and they go
                // into all three settings groups, so preview, still capture and recording share
                // the same region.
                if ( mCameraController.getCamCapabilities().supportsFocusAreas())
                {
                    mCameraController.getPreviewSettings().setFocusAreas(mFocusManager.getFocusAreas());
                    mCameraController.getPictureSettings().setFocusAreas(mFocusManager.getFocusAreas());
                    mCameraController.getRecordSettings().setFocusAreas(mFocusManager.getFocusAreas());
                }

                if ( mCameraController.getCamCapabilities().supportsMeteringAreas())
                {
                    mCameraController.getPreviewSettings().setMeteringAreas(mFocusManager.getMeteringAreas());
                    mCameraController.getPictureSettings().setMeteringAreas(mFocusManager.getMeteringAreas());
                    mCameraController.getRecordSettings().setMeteringAreas(mFocusManager.getMeteringAreas());
                }

                // Pushes the new areas to the camera; the base implementation does nothing.
                applyFocusSettings();
            }

            @Override
            public void startFaceDetection()
            {
            }
            @Override
            public void stopFaceDetection()
            {
            }
            @Override
            public void onFocusError()
            {
                for(Listener listener : mListeners)
                        listener.onFocusError();
            }
            @Override
            public void onFocusLocked()
            {
                LogHelper.log("mFocusOverlayListener", "onFocusLocked");
                    // The focus-complete sound follows the shutter-sound setting, so disabling the
                    // shutter sound also silences this sound.
                    if (mCameraController.getPreviewSettings().getEnableShutterSound())
                        mAppController.getSoundManager().play(SoundClips.FOCUS_COMPLETE);
                    // The focus-locked state still counts as a running preview and still allows
                    // focusAndCapture, but focus(x, y) will not start a new tap focus.
                    updateState(STATE_FOCUS_LOCKED);
                for(Listener listener : mListeners)
                    listener.onFocusLocked();
            }
            @Override
            public void cancelAutoFocus()
            {
                LogHelper.log("mFocusOverlayListener", "cancelAutoFocus");
               unlockFocus();
            }

            @Override
            public void autoFocus()
            {
                LogHelper.log("mFocusOverlayListener", "autoFocus");
                lockFocus();
            }

            // Returns true at once; the capture itself happens in listeners, such as the photo
            // plugin, through captureAfterFocus.
            @Override
            public boolean capture()
            {
                LogHelper.log("mFocusOverlayListener", "capture");
                for(Listener listener : mListeners )
                    listener.captureAfterFocus();

                return true;
            }
        };
    /**
     * Order matters: the orientation is computed before setupFocus reads it through
     * getPreviewOrientation, and the state becomes ready-for-preview before the optional automatic
     * startPreview. Runs under the plugin's lock, as do onSettingsChanged, startPreview and
     * stopPreview.
     */
    public synchronized void onPostSetupCamera()
    {
        LogHelper.log(TAG, "onPostSetupCamera mAutoStartPreview " + mAutoStartPreview);

        mPreviewOrientation = CamUtil.getPreviewOrientation(mCameraController.getCamCapabilities());

        setupPreviewTarget();
        setupFocus();
        updateState(STATE_READY_FOR_PREVIEW);

         if (mAutoStartPreview  )
             startPreview();
    }


    protected ICameraController.Listener mCameraControllerListener = new ICameraController.Listener()
    {
    };

    public boolean isReady()
    {
        // Ready only while the preview is running; the starting and focus-locked states do not
        // count.
        return checkState(STATE_PREVIEW);
    }

    public void rollback()
    {
        // Both calls use mFocusManager, so rollback needs setupFocus to have built it.
        stopPreview();
        startPreview();
    }


    public void onViewInitialized()
    {

    }

    public void start()
    {
        updateState(STATE_IDLE);

        startBackgroundThread();

    }

    public void onStarted()
    {
    }
    public void stop()
    {
        // Setting idle means a later onSettingsChanged takes the size-comparison branch instead of
        // reconfiguring the preview directly.
        updateState(STATE_IDLE);

        mListeners.clear();
        mFrameListeners.clear();
        if ( mFocusManager != null )
            mFocusManager.clearUi();

        stopBackgroundThread();
    }

    public void onCameraOpened()
    {
        // Front-facing status and the frame request are refreshed on each open, and frames start
        // unpaused.
        mIsFront = mCameraController.getCameraCapabilities().isFacingFront();

        mPreviewFrameRequested = true;
        mPauseFrames = false;
    }

    public void onCloseCamera()
    {
        // The focus manager is kept but told that the camera was released, and it stops receiving
        // motion updates.
        if ( mFocusManager != null ) {
            mFocusManager.onCameraReleased();
            mAppController.getMotionManager().removeListener(mFocusManager);
        }

    }


    /**
     * Resizes the focus manager's preview rectangle to the camera view's current size. For
     * example, a 1080x1920 view gives Rect(0, 0, 1080, 1920); width and height are not used, the
     * view is read directly.
     */
    @Override
    public void onViewSizeChanged(int width, int height)
    {

        // Update focus manager with the new view size.
        if ( mCameraController.isAvailable() && mFocusManager != null ) {
            View cameraView = mModule.getViewPort().getCameraViewPort().getCameraView();
            Size viewSize = new Size( cameraView.getWidth(), cameraView.getHeight());
            mFocusManager.setPreviewRect(new Rect(0, 0, viewSize.width(), viewSize.height()));
        }
    }


    /**
     * Tap-to-focus is accepted while previewing or focus-locked, but a new focus starts only when
     * none is in progress and focus is not locked. So a tap while locked still pauses frames (if
     * frames are enabled) yet returns false.
     */
    public boolean focus(int x, int y)
    {
        boolean result = false;
        if ( !mCameraController.isAvailable() )
            return result;

        if ( checkState(STATE_PREVIEW) || checkState(STATE_FOCUS_LOCKED) )
        {
            if (mCameraController.getPreviewSettings().getEnablePreviewFrames()) {
                pausePreviewFrames();
            }

            if ( ! mFocusManager.isFocusing() && !checkState(STATE_FOCUS_LOCKED))
            {
                result = mFocusManager.onSingleTapUp(x, y);
            }
        }
        else
        {
            LogHelper.log(TAG, "not ready");
        }
        return result;
    }


    /**
     * Delegates to the focus manager's focusAndCapture with the current focus mode from preview
     * settings, in the same states that focus(x, y) accepts, and without pausing frames.
     */
    public boolean focus()
    {
        boolean result = false;
        if ( !mCameraController.isAvailable() )
            return result;

        if ( checkState(STATE_PREVIEW) || checkState(STATE_FOCUS_LOCKED) )
        {
            result = mFocusManager.focusAndCapture(mCameraController.getPreviewSettings().getCurrentFocusMode());
        }
        else
        {
            LogHelper.log(TAG, "not ready");
        }
        return result;
    }

    /**
     * Returns false without asking the manager when a focus is already in progress; otherwise it
     * forwards the point and the current focus mode.
     */
    public boolean focusAndCapture(int x, int y)
    {
        boolean result = false;
        LogHelper.log(TAG, "focusAndCapture");
        if ( !mCameraController.isAvailable() )
            return result;

        if ( checkState(STATE_PREVIEW) || checkState(STATE_FOCUS_LOCKED) ) {
            if ( ! mFocusManager.isFocusing() )
            {
                // take picture after focus settles
                 result = mFocusManager.focusAndCapture(mCameraController.getPreviewSettings().getCurrentFocusMode(), x, y);
            }
        }
        else
        {
            LogHelper.log(TAG, "not ready " + mState);
        }
        return result;
    }


    /**
     * Unlike the point overload, this one forwards even while the manager is focusing, leaving the
     * manager to handle that case.
     */
    public boolean focusAndCapture()
    {
        boolean result = false;
        LogHelper.log(TAG, "focusAndCapture");
        if ( !mCameraController.isAvailable() )
            return result;

        if ( checkState(STATE_PREVIEW) || checkState(STATE_FOCUS_LOCKED) ) {

                 result = mFocusManager.focusAndCapture(mCameraController.getPreviewSettings().getCurrentFocusMode());
        }
        else
        {
            LogHelper.log(TAG, "not ready " + mState);
        }
        return result;
    }



    public void applyFocusSettings()
    {

    }

    /**
     * The reaction depends on the state. Before preview starts, the target and focus manager are
     * rebuilt; while running, only updatePreview is called. In any other state (idle, starting,
     * stopping, focus-locked) they are rebuilt only if the preview size in settings differs from
     * mCurrentPreviewSize.
     */
    @Override
    synchronized public void onSettingsChanged()
    {
        LogHelper.log(TAG, "onSettingsChanged mState " + mState);
        if ( checkState(STATE_READY_FOR_PREVIEW) )
        {
            LogHelper.log(TAG, "onSettingsChanged break1");
              setupPreviewTarget();
              setupFocus();

        }
        else if ( checkState(STATE_PREVIEW)  )
        {
            LogHelper.log(TAG, "onSettingsChanged break2");
            updatePreview();
        }
        else
        {
            LogHelper.log(TAG, "onSettingsChanged break3");
            // check for preview size
            if (!mCurrentPreviewSize.equals(mCameraController.getPreviewSettings().getCurrentPreviewSize())) {
                LogHelper.log(TAG, "onSettingsChanged break4");
                setupPreviewTarget();
                setupFocus();
            }
        }
    }



    /**
     * The base only clears the focus UI and marks the preview as starting; nothing here moves the
     * state on to STATE_PREVIEW. It requires mFocusManager, which setupFocus builds.
     */
    @Override
    synchronized public void startPreview()
    {
        mFocusManager.clearUi();
        updateState(STATE_STARTING_PREVIEW);
    }

    public void updatePreview()
    {

    }


    @Override
    synchronized public void stopPreview()
    {
        mFocusManager.clearUi();
        updateState(STATE_STOPPING_PREVIEW);
    }

    public void resumePreview()
    {

    }

    /**
     * Counts the starting and focus-locked states as running, so it is broader than isReady.
     */
    synchronized public boolean isPreviewRunning()
    {
        return checkState(STATE_PREVIEW) ||
                checkState(STATE_STARTING_PREVIEW) ||
                checkState(STATE_FOCUS_LOCKED);
    }

    synchronized public boolean isReadyForPreview()
    {
        return checkState(STATE_READY_FOR_PREVIEW);
    }

    public void lockFocus()
    {
    }

    public void unlockFocus()
    {
    }

    public void cancelFocus()
    {
    }


    @Override
    public int getPreviewOrientation()
    {
        return mPreviewOrientation;
    }

    @Override
    public void requestPreviewFrame()
    {
        synchronized (mPreviewFrameRequested) {
            mPreviewFrameRequested = true;
        }
    }

    @Override
    public void setMode(Mode mode)
    {
        mMode = mode;
    }

    @Override
    public void addFrameListener(FrameListener listener)
    {
        mFrameListeners.addUnique(listener);
    }
    @Override
    public void removeFrameListener(FrameListener listener)
    {
        mFrameListeners.remove(listener);
    }


    public void initView(FocusOverlayManager.FocusUI focusUI)
    {
      mFocusUI = focusUI;
    }


    /**
     * Sets the pause flag, reapplies preview settings only when previewing, and notifies frame
     * listeners on every call, including when frames were already paused.
     */
    @Override
    public void pausePreviewFrames()
    {
        LogHelper.log(TAG, "pausePreviewFrames");
        mPauseFrames = true;
        LogHelper.log(TAG, "state " + mState);
        if ( mState == STATE_PREVIEW )
            updatePreview();

        for(FrameListener listener : mFrameListeners)
            listener.onPreviewFramesPaused();

    }

    /**
     * Unlike pausePreviewFrames, this does not notify frame listeners.
     */
    @Override
    public void resumePreviewFrames()
    {
        mPauseFrames = false;
        if ( mState == STATE_PREVIEW )
            updatePreview();
    }



    /**
     * Builds a new focus manager for the current capabilities, allowing continuous-picture, auto
     * and fixed modes in that order, on the background handler's looper; start must have created
     * that handler first.
     */
    protected void setupFocus()
    {
        try {
            List<CameraCapabilities.FocusMode> modes = new ArrayList<>();
            modes.add(CameraCapabilities.FocusMode.CONTINUOUS_PICTURE);
            modes.add(CameraCapabilities.FocusMode.AUTO);
            modes.add(CameraCapabilities.FocusMode.FIXED);

            // A manager replaced here is detached from the motion manager first.
            if ( mFocusManager != null )
                mAppController.getMotionManager().removeListener(mFocusManager);
            mFocusManager = new FocusOverlayManager(modes, mCameraController.getCamCapabilities(),
                    mFocusOverlayListener, false,
                    mBackgroundHandler.getLooper(), mFocusUI);

            if ( mFocusManager != null ) {
                mFocusManager.clearUi();
                mFocusManager.removeMessages();
            }

            // The preview rectangle, the mirroring for a front camera and the display orientation
            // are all set before the manager joins the motion manager and draws its UI.
            boolean mirror = mCameraController.isFrontCamera();
            View cameraView = mModule.getViewPort().getCameraViewPort().getCameraView();
            Size viewSize = new Size( cameraView.getWidth(), cameraView.getHeight());
            mFocusManager.setPreviewRect(new Rect(0, 0, viewSize.width(), viewSize.height()));
            mFocusManager.setMirror(mirror);
            mFocusManager.setDisplayOrientation(getPreviewOrientation());
            mAppController.getMotionManager().addListener(mFocusManager);

            mFocusManager.updateFocusUI();
        }
        catch ( Exception e )
        {
            // Any setup failure is rethrown unchecked, so onPostSetupCamera and onSettingsChanged
            // stop instead of continuing without a configured focus manager.
            throw new RuntimeException(e);
        }
    }


    protected void setupPreviewTarget()
    {

    }



    public void disconnect()
    {
    }

    public void reconnect()
    {
    }


    protected void emitError(int error)
    {
        for(Listener listener : mListeners )
            listener.onError(error);
    }


    protected void startBackgroundThread()
    {
        // Posts to the app controller's shared background looper; stopBackgroundThread only drops
        // pending messages and leaves the looper running.
        mBackgroundHandler = new Handler(mAppController.getBackgroundThread().getLooper());
    }

    protected void stopBackgroundThread()
    {
        if (mBackgroundHandler != null)
            mBackgroundHandler.removeCallbacksAndMessages(null);
    }


    /**
     * Holds the same lock as onPostSetupCamera, onSettingsChanged, startPreview and stopPreview,
     * so state changes made from those methods are serialized.
     */
    synchronized protected void updateState(int state)
    {
        LogHelper.log(TAG, "updateState " + state);
        mState = state;
    }

    synchronized protected boolean checkState(int state)
    {
        return (mState == state);
    }


    public void addListener(Listener listener)
    {
        mListeners.addUnique(listener);
    }
    public void removeListener(Listener listener)
    {
        mListeners.remove(listener);
    }


    /**
     * Read only in onPostSetupCamera, so it takes effect only if set before that method runs.
     */
    public void setAutoStartPreview(boolean autoStart)
    {
        mAutoStartPreview = autoStart;
    }


}
