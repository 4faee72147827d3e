/*
 * Adds an accelerometer to Robolectric's sensor manager before MotionManager is built, then uses
 * hasListener to see whether MotionManager itself is registered as it gains and loses listeners.
 */
package mirimex.snake.camera.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class MotionManagerTest {

    /** A listener added twice counts once: the sensor is let go when the last listener leaves. */
    @Test
    public void sensorHeldWhileListenersRemain() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MotionManager motion = new MotionManager(context);
        MotionManager.Listener a = () -> { }, b = () -> { };
        motion.addListener(a);
        motion.addListener(a);
        motion.addListener(b);
        // Removing b still leaves a, so the manager stays registered. Had the second add of a
        // counted twice, one removeListener(a) would not unregister it.
        motion.removeListener(b);
        assertTrue(sensors.hasListener(motion));
        motion.removeListener(a);
        assertFalse(sensors.hasListener(motion));
    }
}
