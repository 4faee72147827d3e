/*
 * Runs a small focus state machine. A tap or a capture request sets the state, calls the
 * listener's autoFocus, and onAutoFocus then either takes the waiting picture or holds the result
 * until a reset message arrives. The tap point becomes focus and metering squares through an
 * inverse of CamUtil's driver-to-view matrix, so setPreviewRect must supply a non-empty preview
 * before any tap can set areas. The state and areas are volatile and read from several threads,
 * while the preview rect, mirror, orientation and matrix are changed only under this object's
 * lock. Each reset runs on the handler's looper.
 */
package mirimex.snake.camera.camera;

import mirimex.snake.camera.camera.CameraCapabilities.FocusMode;
import mirimex.snake.camera.utils.MotionManager;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Tap to focus and focus-then-capture. A tap becomes focus and metering areas in camera driver
 * coordinates (-1000..1000) and an auto focus; the result is held for RESET_DELAY_MS, or until the
 * device moves, and then reset through a message on the given looper. focusAndCapture focuses
 * first in the modes that need an auto-focus call and captures on the result; in the others it
 * captures at once. The listener's calls are made outside any lock of this class.
 */
public class FocusOverlayManager implements MotionManager.Listener {
    public static String TAG = FocusOverlayManager.class.getSimpleName();

    public interface Listener {
        void setFocusParameters();
        void startFaceDetection();
        void stopFaceDetection();
        void onFocusError();
        void onFocusLocked();
        void cancelAutoFocus();
        void autoFocus();
        boolean capture();
    }

    /**
     * Where and how the focus ring is drawn; calls come from any thread.
     */
    public interface FocusUI {
        void clearFocus();
        void setFocusPosition(int x, int y);
        void onFocusStarted();
        void onFocusSucceeded();
        void onFocusFailed();
    }

    /**
     * IDLE: nothing is pending. FOCUSING: a tap's auto focus is running. FOCUSING_SNAP_ON_FINISH:
     * a capture waits on the running auto focus. SUCCESS and FAIL: a tap's result is held until a
     * reset.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_FOCUSING = 1;
    private static final int STATE_FOCUSING_SNAP_ON_FINISH = 2;
    private static final int STATE_SUCCESS = 3;
    private static final int STATE_FAIL = 4;

    private static final int MSG_RESET = 1;
    private static final int RESET_DELAY_MS = 3000;

    private final List<FocusMode> mDefaultModes;
    private final CameraCapabilities mCapabilities;
    private final Listener mListener;
    private final FocusUI mUi;
    private final Handler mHandler;

    private final Rect mPreviewRect = new Rect();
    /**
     * Maps view pixels to driver coordinates. It is rebuilt whenever the preview rect, mirror or
     * display orientation changes.
     */
    private final Matrix mViewToDriver = new Matrix();
    private boolean mMirror;
    private int mDisplayOrientation;

    /**
     * Volatile so that the UI, camera callback and looper threads all see the latest value.
     */
    private volatile int mState = STATE_IDLE;
    private volatile List<Camera.Area> mFocusAreas;
    private volatile List<Camera.Area> mMeteringAreas;
    /**
     * Last focus point in view pixels, used only to place the ring. It is -1 until the first tap,
     * and focusAndCapture sets it to the preview centre when no tap areas exist.
     */
    private int mX = -1, mY = -1;

    /**
     * defaultModes, in order of preference, stand for the focus mode while the settings name none.
     */
    public FocusOverlayManager(List<FocusMode> defaultModes, CameraCapabilities capabilities, Listener listener,
                               boolean mirror, Looper looper, FocusUI ui) {
        mDefaultModes = defaultModes;
        mCapabilities = capabilities;
        mListener = listener;
        mMirror = mirror;
        mUi = ui;
        mHandler = new Handler(looper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == MSG_RESET) {
                    resetTouchFocus();
                }
                return true;
            }
        });
        // Built from the still-empty preview rect; until setPreviewRect is called, setAreas
        // rejects every tap, so this matrix is never used.
        updateMatrix();
    }

    /**
     * Null while no tap has set an area.
     */
    public List<Camera.Area> getFocusAreas() {
        return mFocusAreas;
    }

    public List<Camera.Area> getMeteringAreas() {
        return mMeteringAreas;
    }

    public boolean isFocusing() {
        return mState == STATE_FOCUSING || mState == STATE_FOCUSING_SNAP_ON_FINISH;
    }

    public synchronized void setPreviewRect(Rect rect) {
        mPreviewRect.set(rect);
        updateMatrix();
    }

    public synchronized void setMirror(boolean mirror) {
        mMirror = mirror;
        updateMatrix();
    }

    public synchronized void setDisplayOrientation(int degrees) {
        mDisplayOrientation = degrees;
        updateMatrix();
    }

    // CamUtil.prepareMatrix maps driver to view coordinates; taps need the inverse.
    private void updateMatrix() {
        Matrix m = new Matrix();
        CamUtil.prepareMatrix(m, mMirror, mDisplayOrientation, mPreviewRect);
        m.invert(mViewToDriver);
    }

    public boolean onSingleTapUp(int x, int y) {
        // A tap is dropped while an auto focus is running, when the camera takes neither kind of
        // area, or when the preview size is still unknown.
        if (isFocusing() || !setAreas(x, y)) {
            return false;
        }
        // Cancels the pending reset of the previous tap, which would otherwise clear these new
        // areas mid-focus.
        mHandler.removeMessages(MSG_RESET);
        // Face detection is stopped, and the parameters are pushed before the auto focus call so
        // the call starts with the new areas in place; resetTouchFocus restarts face detection
        // later.
        mListener.stopFaceDetection();
        mListener.setFocusParameters();
        if (mCapabilities.supportsFocusAreas()) {
            autoFocus(STATE_FOCUSING);
        } else {
            // Metering only: nothing to wait for.
            updateFocusUI();
            mHandler.sendEmptyMessageDelayed(MSG_RESET, RESET_DELAY_MS);
        }
        return true;
    }

    public boolean focusAndCapture(FocusMode current) {
        // Modes that need no auto-focus call shoot at once; a null or UNSET mode is first resolved
        // to a supported default.
        if (!CamUtil.needAutoFocusCall(resolve(current))) {
            return capture();
        }
        int state = mState;
        if (state == STATE_SUCCESS || state == STATE_FAIL) {
            return capture(); // a tap already focused
        }
        // An auto focus is already running, so only the state changes; onAutoFocus then captures
        // and no second autoFocus call is made.
        if (state == STATE_FOCUSING || state == STATE_FOCUSING_SNAP_ON_FINISH) {
            mState = STATE_FOCUSING_SNAP_ON_FINISH;
            return true;
        }
        mHandler.removeMessages(MSG_RESET);
        // Without tap areas only the ring position moves to the centre of the preview; the areas
        // stay null.
        if (mFocusAreas == null) {
            mX = mPreviewRect.centerX();
            mY = mPreviewRect.centerY();
        }
        autoFocus(STATE_FOCUSING_SNAP_ON_FINISH);
        return true;
    }

    /**
     * Unlike the plain variant, this always sets areas at the given point and starts a fresh auto
     * focus, even when one is already running or a result is held. If setAreas fails, the earlier
     * areas and parameters stay in place.
     */
    public boolean focusAndCapture(FocusMode current, int x, int y) {
        mHandler.removeMessages(MSG_RESET);
        if (setAreas(x, y)) {
            mListener.setFocusParameters();
        }
        if (!CamUtil.needAutoFocusCall(resolve(current))) {
            return capture();
        }
        autoFocus(STATE_FOCUSING_SNAP_ON_FINISH);
        return true;
    }

    /**
     * The result of the auto focus the listener started. A capture waiting for it is taken even
     * when focusing failed, so the shot is not lost.
     */
    public void onAutoFocus(boolean success) {
        int state = mState;
        // Only a running auto focus takes a result. A reset or onCameraReleased in between sets
        // IDLE, so a late callback does nothing.
        if (state != STATE_FOCUSING && state != STATE_FOCUSING_SNAP_ON_FINISH) {
            return; // reset meanwhile
        }
        mState = success ? STATE_SUCCESS : STATE_FAIL;
        updateFocusUI();
        if (success) {
            mListener.onFocusLocked();
        } else {
            mListener.onFocusError();
        }
        // A waiting capture fires now. A plain tap instead holds its ring for RESET_DELAY_MS (3000
        // ms) before the reset clears it.
        if (state == STATE_FOCUSING_SNAP_ON_FINISH) {
            capture();
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_RESET, RESET_DELAY_MS);
        }
    }

    /**
     * A moved device no longer looks at what the tap focused on.
     */
    @Override
    public void onMoving() {
        // Only a held result is reset, and the message runs the reset on the looper thread right
        // away instead of after the delay.
        if (mState == STATE_SUCCESS || mState == STATE_FAIL) {
            mHandler.sendEmptyMessage(MSG_RESET);
        }
    }

    public void updateFocusUI() {
        int state = mState;
        // Idle with no areas shows nothing. A capture focusing without a tap still draws the ring
        // at the centre, because its state is not IDLE.
        if (state == STATE_IDLE && mFocusAreas == null && mMeteringAreas == null) {
            mUi.clearFocus();
            return;
        }
        mUi.setFocusPosition(mX, mY);
        if (state == STATE_SUCCESS) {
            mUi.onFocusSucceeded();
        } else if (state == STATE_FAIL) {
            mUi.onFocusFailed();
        } else {
            mUi.onFocusStarted();
        }
    }

    public void clearUi() {
        mUi.clearFocus();
    }

    public void removeMessages() {
        mHandler.removeMessages(MSG_RESET);
    }

    /**
     * Clears all focus state without calling the listener, since there is no camera left to cancel
     * or reconfigure.
     */
    public void onCameraReleased() {
        removeMessages();
        mState = STATE_IDLE;
        mFocusAreas = null;
        mMeteringAreas = null;
        clearUi();
    }

    private void autoFocus(int state) {
        mState = state;
        updateFocusUI();
        mListener.autoFocus();
    }

    /**
     * The state returns to IDLE straight after the listener's capture call, and a reset is queued
     * so the shot's areas are cleared 3000 ms later.
     */
    private boolean capture() {
        boolean done = mListener.capture();
        mState = STATE_IDLE;
        mHandler.sendEmptyMessageDelayed(MSG_RESET, RESET_DELAY_MS);
        return done;
    }

    /**
     * Skipped while focusing, so a running auto focus still delivers its result. Cancelling and
     * pushing parameters happen only when areas existed, so the device drops the tap's areas; face
     * detection restarts in every case.
     */
    private void resetTouchFocus() {
        if (isFocusing()) {
            return;
        }
        boolean hadAreas = mFocusAreas != null || mMeteringAreas != null;
        mState = STATE_IDLE;
        mFocusAreas = null;
        mMeteringAreas = null;
        clearUi();
        if (hadAreas) {
            mListener.cancelAutoFocus();
            mListener.setFocusParameters();
        }
        mListener.startFaceDetection();
    }

    /**
     * Example: with defaults [A, B] and a camera that supports only B, UNSET resolves to B. If
     * neither is supported, the result is FIXED, and the code then passes that to
     * CamUtil.needAutoFocusCall.
     */
    private FocusMode resolve(FocusMode mode) {
        if (mode != null && mode != FocusMode.UNSET) {
            return mode;
        }
        for (FocusMode m : mDefaultModes) {
            if (mCapabilities.supports(m)) {
                return m;
            }
        }
        return FocusMode.FIXED;
    }

    /**
     * Sets the areas around a view point; false when the camera takes no areas or the preview size
     * is not known yet.
     */
    private synchronized boolean setAreas(int x, int y) {
        mX = x;
        mY = y;
        // Focus and metering areas are set independently. A camera that takes only metering leaves
        // mFocusAreas unchanged, so it stays null unless set earlier.
        boolean focus = mCapabilities.supportsFocusAreas(), metering = mCapabilities.supportsMeteringAreas();
        if ((!focus && !metering) || mPreviewRect.isEmpty()) {
            return false;
        }
        if (focus) {
            mFocusAreas = areaAt(x, y, 1f);
        }
        if (metering) {
            mMeteringAreas = areaAt(x, y, 1.5f);
        }
        return true;
    }

    private List<Camera.Area> areaAt(int x, int y, float scale) {
        // The side is an eighth of the shorter preview side, using integer division first, times
        // the scale. For a 1080x1920 preview: 1080 / 8 = 135 for focus and 135 * 1.5 = 202.5,
        // truncated to 202, for metering.
        int size = (int) (Math.min(mPreviewRect.width(), mPreviewRect.height()) / 8 * scale);
        // Shifts the square so it stays inside the preview. For a tap at x = 10 in a preview
        // starting at 0 with size 135, the left edge 10 - 67 = -57 becomes 0.
        int left = CamUtil.clamp(x - size / 2, mPreviewRect.left, mPreviewRect.right - size);
        int top = CamUtil.clamp(y - size / 2, mPreviewRect.top, mPreviewRect.bottom - size);
        RectF r = new RectF(left, top, left + size, top + size);
        // After inversion, mapRect yields the bounding box in driver space, which accounts for any
        // rotation or mirror.
        mViewToDriver.mapRect(r);
        Rect d = CamUtil.rectFToRect(r);
        // Rounding in the mapping can overshoot, so each edge is clamped to the driver range of
        // -1000..1000.
        d.set(CamUtil.clamp(d.left, -1000, 1000), CamUtil.clamp(d.top, -1000, 1000),
                CamUtil.clamp(d.right, -1000, 1000), CamUtil.clamp(d.bottom, -1000, 1000));
        List<Camera.Area> areas = new ArrayList<>();
        // A single area with weight 1.
        areas.add(new Camera.Area(d, 1));
        return areas;
    }
}
