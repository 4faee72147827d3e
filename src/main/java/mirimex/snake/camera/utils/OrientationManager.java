/*
 * Turns raw orientation readings into one of four DeviceOrientation values. While resumed, the
 * OrientationEventListener passes each known angle to onRawOrientation. That method switches only
 * once the angle leaves the current value's zone by more than HYSTERESIS, then stores the new
 * value and notifies the listeners. resume enables the sensor listener and pause disables it.
 */
package mirimex.snake.camera.utils;

import android.content.Context;
import android.view.OrientationEventListener;

import com.privenex.taflib.types.WeakArrayList;

/**
 * The device orientation, snapped to 90 degrees, from the orientation sensor while resumed.
 */
public class OrientationManager {
    public static String TAG = OrientationManager.class.getSimpleName();

    /**
     * Degrees past a 45 degree boundary needed before the orientation changes, so it doesn't
     * flicker between two values.
     */
    private static final int HYSTERESIS = 5;

    /**
     * Clockwise rotation of the device from its natural position (OrientationEventListener's
     * convention).
     */
    public enum DeviceOrientation {
        CLOCKWISE_0(0), CLOCKWISE_90(90), CLOCKWISE_180(180), CLOCKWISE_270(270);

        private final int mDegrees;

        DeviceOrientation(int degrees) {
            mDegrees = degrees;
        }

        public int getDegrees() {
            return mDegrees;
        }

        public static DeviceOrientation fromDegrees(int degrees) {
            // Rounds to the nearest quarter turn: 44 gives 0, 46 gives 90, and 316 gives (361 /
            // 90) % 4 = 0.
            return values()[((degrees + 45) / 90) % 4];
        }
    }

    public interface OnOrientationChangeListener {
        void onOrientationChanged(OrientationManager orientationManager, DeviceOrientation orientation);
    }

    private final OrientationEventListener mOrientationListener;
    private final WeakArrayList<OnOrientationChangeListener> mListeners = new WeakArrayList<>();
    /**
     * Volatile so that getDeviceOrientation on another thread sees the latest value.
     */
    private volatile DeviceOrientation mDeviceOrientation = DeviceOrientation.CLOCKWISE_0;

    public OrientationManager(Context context) {
        mOrientationListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                // ORIENTATION_UNKNOWN arrives while the device lies flat; the last value is kept
                // then.
                if (orientation != ORIENTATION_UNKNOWN)
                    onRawOrientation(orientation);
            }
        };
    }

    public void resume() {
        mOrientationListener.enable();
    }

    public void pause() {
        mOrientationListener.disable();
    }

    public void addOnOrientationChangeListener(OnOrientationChangeListener listener) {
        mListeners.addUnique(listener);
    }

    public void removeOnOrientationChangeListener(OnOrientationChangeListener listener) {
        mListeners.remove(listener);
    }

    public DeviceOrientation getDeviceOrientation() {
        return mDeviceOrientation;
    }

    void onRawOrientation(int degrees) {
        // Distance around the circle: at 0, a reading of 320 is 40 away, below 45 + 5, so nothing
        // changes, while 52 is 52 away and switches to 90.
        int dist = Math.abs(degrees - mDeviceOrientation.getDegrees()) % 360;
        if (Math.min(dist, 360 - dist) < 45 + HYSTERESIS) return;
        mDeviceOrientation = DeviceOrientation.fromDegrees(degrees);
        for (OnOrientationChangeListener listener : mListeners)
            listener.onOrientationChanged(this, mDeviceOrientation);
    }
}
