/*
 * Detects device movement from the accelerometer. The sensor is registered when the first listener
 * is added and unregistered when the last one is removed. Each reading whose magnitude differs
 * from gravity by more than MOVE_THRESHOLD calls onMoving on every listener.
 */
package mirimex.snake.camera.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.privenex.taflib.types.WeakArrayList;

/**
 * Tells its listeners when the device is moved, from the accelerometer. The sensor is listened to
 * only while there is a listener.
 */
public class MotionManager implements SensorEventListener {
    public static String TAG = MotionManager.class.getSimpleName();

    /**
     * Acceleration, beyond gravity, that counts as a move (m/s2).
     */
    private static final float MOVE_THRESHOLD = 1.5f;

    public interface Listener {
        void onMoving();
    }

    private SensorManager mSensorManager;
    private WeakArrayList<Listener> mListeners = new WeakArrayList<>();

    public MotionManager(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public synchronized void addListener(Listener listener) {
        // Checked before adding, so the sensor is registered only on the step from no listeners to
        // one, never twice.
        boolean wasEmpty = !mListeners.iterator().hasNext();
        mListeners.addUnique(listener);
        if (wasEmpty) {
            Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // Without an accelerometer the listener is kept but never called.
            if (sensor != null)
                mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public synchronized void removeListener(Listener listener) {
        mListeners.remove(listener);
        if (!mListeners.iterator().hasNext())
            mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        double a = Math.sqrt(x * x + y * y + z * z);
        // E.g. at rest the magnitude is about 9.81, so nothing fires; a jolt to 12 differs by 2.2
        // and fires, and so does free fall, near 0.
        if (Math.abs(a - SensorManager.GRAVITY_EARTH) > MOVE_THRESHOLD) {
            for (Listener l : mListeners)
                l.onMoving();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
