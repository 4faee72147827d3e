/*
 * Runs the camera2 preview: startPreview builds a capture session asynchronously over the camera
 * view's surface plus any target plugin surfaces, and once it is configured sets a repeating
 * request built from the current Camera2Settings. Changes go through updatePreview, which either
 * rebuilds the session or only replaces the repeating request. Focus is locked by a one-shot AF
 * START capture; mCaptureCallback watches results while the state waits for the lock and reports
 * to the focus manager, and unlocking sends CANCEL then restores the repeating request. Session,
 * request building and focus methods share the object's lock with the configuration callback.
 */
package mirimex.snake.camera.camera2;

import mirimex.snake.camera.camera.plugins.BasePreviewPlugin;
import mirimex.snake.camera.camera.plugins.IPhotoPlugin;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Build;
import android.view.Surface;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera2 preview: a capture session over the camera view and the target plugins' surfaces, with
 * a repeating request carrying the preview settings. Focus runs through AF triggers.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PreviewPlugin extends BasePreviewPlugin implements IPreviewPlugin2 {
    public static String TAG = PreviewPlugin.class.getSimpleName();

    protected Camera2Wrapper mCamera2;
    /**
     * Null until a session is configured and again after closeSession; most methods that send
     * requests check it first through getCaptureSession.
     */
    protected CameraCaptureSession mCaptureSession;
    /**
     * The callback of the newest createSession call; a configured session whose callback is no
     * longer this one is closed instead of used.
     */
    protected CameraCaptureSession.StateCallback mSessionCallback;
    protected WeakArrayList<ITargetPlugin> mTargetPlugins = new WeakArrayList<>();
    protected IPhotoPlugin mPhotoPlugin;

    /**
     * Results of the repeating request and of the AF triggers. While waiting for the lock (6) the
     * first locked AF state goes to the focus manager; without AF (no state, AF off or EDOF) the
     * lens counts as focused.
     */
    protected CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // Results arrive for every repeating frame; only those during a focus lock matter, so
            // the rest return at once.
            if (!checkState(STATE_WAITING_LOCK)) return;
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            Integer afMode = request.get(CaptureRequest.CONTROL_AF_MODE);
            boolean noAf = afState == null || afMode == null || afMode == CameraMetadata.CONTROL_AF_MODE_OFF
                    || afMode == CameraMetadata.CONTROL_AF_MODE_EDOF;
            // NOT_FOCUSED_LOCKED also ends the wait, reporting failure; any scanning or inactive
            // state keeps waiting for later results.
            if (noAf || afState == CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED
                    || afState == CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                updateState(STATE_PREVIEW);
                mFocusManager.onAutoFocus(noAf || afState == CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED);
            }
        }
    };

    @Override
    public void onCameraOpened() {
        super.onCameraOpened();
        // Requires the controller's wrapper to be a Camera2Wrapper; any other type throws
        // ClassCastException here.
        mCamera2 = (Camera2Wrapper) mCameraController.getCameraWrapper();
    }

    @Override
    public void onCloseCamera() {
        if (mCaptureSession != null) {
            stopPreview();
        }
        // Drops a session still being configured.
        closeSession();
        super.onCloseCamera();
    }

    @Override
    protected void setupPreviewTarget() {
        super.setupPreviewTarget();
        // Stored so updatePreview can tell when the chosen preview size differs from the one the
        // session was built for.
        mCurrentPreviewSize = mCameraController.getPreviewSettings().getCurrentPreviewSize();
    }

    ////////////////////////////////////////////////////////
    ////        IPreviewPlugin2
    //////////////////////////////////////////////////////
    @Override
    public void addTargetPlugin(ITargetPlugin plugin) {
        // addUnique keeps a plugin from being registered twice, which would put its surface into
        // the session twice.
        mTargetPlugins.addUnique(plugin);
    }

    @Override
    public void removeTargetPlugin(ITargetPlugin plugin) {
        mTargetPlugins.remove(plugin);
    }

    @Override
    public void setPhotoPlugin(IPhotoPlugin plugin) {
        mPhotoPlugin = plugin;
    }

    @Override
    public synchronized CameraCaptureSession getCaptureSession() {
        return mCaptureSession;
    }

    ////////////////////////////////////////////////////////
    ////        Preview
    //////////////////////////////////////////////////////
    @Override
    public synchronized void startPreview() {
        LogHelper.log(TAG, "startPreview");
        try {
            super.startPreview();
            // Listeners are told before createSession gathers the target surfaces.
            for (Listener listener : mListeners) {
                listener.onPreStartPreview();
            }
            createSession();
        } catch (Exception ex) {
            LogHelper.logx(TAG, ex);
            emitError(ERROR_PREVIEW_FAILED);
        }
    }

    /**
     * The session is built asynchronously; onPreviewStarted follows once the repeating request runs.
     */
    protected void createSession() throws Exception {
        // Closing first also nulls mSessionCallback, so a session still configuring from an
        // earlier call is discarded when it arrives.
        closeSession();
        List<Surface> surfaces = new ArrayList<>();
        surfaces.add(mCameraViewPlugin.getSurface());
        for (ITargetPlugin target : mTargetPlugins) {
            // Targets refresh their surfaces here, before the list goes to the device; a null
            // surface, such as VideoPlugin's while not recording, is left out.
            if (target.targetNeedsUpdate()) {
                target.updateTarget();
            }
            if (target.getSurface() != null) {
                surfaces.add(target.getSurface());
            }
        }
        mSessionCallback = new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                synchronized (PreviewPlugin.this) {
                    // A preview stopped or restarted meanwhile drops this session.
                    if (mSessionCallback != this) {
                        session.close();
                        return;
                    }
                    mCaptureSession = session;
                    try {
                        sendRepeatingRequest();
                    } catch (Exception ex) {
                        LogHelper.logx(TAG, ex);
                        emitError(ERROR_PREVIEW_FAILED);
                        return;
                    }
                    updateState(STATE_PREVIEW);
                }
                for (Listener listener : mListeners) {
                    listener.onPreviewStarted();
                }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                LogHelper.log(TAG, "onConfigureFailed");
                emitError(ERROR_PREVIEW_FAILED);
            }
        };
        // Callbacks run on mBackgroundHandler's thread, so startPreview returns before the session
        // exists.
        mCamera2.getCameraDevice().createCaptureSession(surfaces, mSessionCallback, mBackgroundHandler);
    }

    protected synchronized void closeSession() {
        // Cleared first so a pending onConfigured from an earlier build sees a stale callback and
        // closes its session.
        mSessionCallback = null;
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
    }

    /**
     * A request of the preview settings; in video mode with a video target, a record request that
     * feeds that target too.
     */
    protected CaptureRequest.Builder buildPreviewRequest() throws Exception {
        Surface videoTarget = null;
        // A target is sought only in VIDEO mode; if several VIDEO targets have one, the last in
        // the list wins.
        if (mMode == Mode.VIDEO) {
            for (ITargetPlugin target : mTargetPlugins) {
                if (target.getMode() == Mode.VIDEO && target.getTarget() != null) {
                    videoTarget = target.getTarget();
                }
            }
        }
        Camera2RequestSettingsSet settings = ((Camera2Settings) mCameraController.getPreviewSettings()).getRequestSettings();
        // The camera view's surface is always a target; TEMPLATE_RECORD is chosen only when frames
        // also go to a video target.
        CaptureRequest.Builder builder = settings.createRequestBuilder(mCamera2.getCameraDevice(),
                videoTarget != null ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW,
                mCameraViewPlugin.getSurface());
        if (videoTarget != null) {
            builder.addTarget(videoTarget);
        }
        // Applied after the template and targets so the settings override the template defaults.
        settings.updateRequestBuilder(builder);
        return builder;
    }

    protected synchronized void sendRepeatingRequest() throws Exception {
        // Rebuilt from the settings each time, so settings changes reach the camera by calling
        // this again.
        mCaptureSession.setRepeatingRequest(buildPreviewRequest().build(), mCaptureCallback, mBackgroundHandler);
    }

    /**
     * One capture of the preview request with the given AF trigger.
     */
    protected synchronized void sendAfTrigger(int trigger) throws Exception {
        CaptureRequest.Builder builder = buildPreviewRequest();
        // The trigger is only on this single capture; the repeating request carries none, so it
        // fires once.
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, trigger);
        mCaptureSession.capture(builder.build(), mCaptureCallback, mBackgroundHandler);
    }

    @Override
    public void updatePreview() {
        try {
            if (getCaptureSession() == null) return;
            // A new preview size or target needs a new session; else the request is replaced.
            boolean rebuild = !mCurrentPreviewSize.equals(mCameraController.getPreviewSettings().getCurrentPreviewSize());
            for (ITargetPlugin target : mTargetPlugins) {
                // One target asking for an update is enough to rebuild.
                rebuild |= target.targetNeedsUpdate();
            }
            if (rebuild) {
                setupPreviewTarget();
                startPreview();
            } else {
                sendRepeatingRequest();
            }
        } catch (Exception ex) {
            LogHelper.logx(TAG, ex);
        }
    }

    @Override
    public synchronized void stopPreview() {
        super.stopPreview();
        // The session is closed before the state becomes idle and listeners hear of the stop.
        closeSession();
        updateState(STATE_IDLE);
        for (Listener listener : mListeners) {
            listener.onPreviewStopped();
        }
    }

    @Override
    public void resumePreview() {
        unlockFocus();
    }

    @Override
    public void applyFocusSettings() {
        LogHelper.log(TAG, "applyFocusSettings");
        try {
            if (getCaptureSession() != null) {
                sendRepeatingRequest();
            }
        } catch (Exception ex) {
            LogHelper.logx(ex);
        }
    }

    ////////////////////////////////////////////////////////
    ////        Focus
    //////////////////////////////////////////////////////
    @Override
    public void lockFocus() {
        LogHelper.log(TAG, "lockFocus");
        try {
            // Set before the trigger is sent so the capture callback already accepts the trigger's
            // results.
            updateState(STATE_WAITING_LOCK);
            sendAfTrigger(CameraMetadata.CONTROL_AF_TRIGGER_START);
        } catch (Exception e) {
            LogHelper.logx(e);
            // On failure the focus indicator is cleared and the state returns to preview, so no
            // lock is waited for.
            mFocusUI.clearFocus();
            updateState(STATE_PREVIEW);
        }
    }

    @Override
    public void unlockFocus() {
        LogHelper.log(TAG, "unlockFocus");
        try {
            if (getCaptureSession() != null) {
                // CANCEL releases a held lock; the repeating request is then sent again so the
                // preview resumes without the trigger.
                sendAfTrigger(CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                sendRepeatingRequest();
                updateState(STATE_PREVIEW);
            }
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    @Override
    public void cancelFocus() {
        LogHelper.log(TAG, "cancelFocus");
        unlockFocus();
    }
}
