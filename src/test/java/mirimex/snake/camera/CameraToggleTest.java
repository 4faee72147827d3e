/*
 * Toggles between the back and front cameras on a camera1-only device and on one with camera2,
 * reaching into the camera page's controller to check each state. waitForCamera1 waits for the
 * camera id, a running preview and a visible toggle, so each click lands on a settled page. Camera
 * "0" is the back camera with flash and "1" the front one without it.
 */
package mirimex.snake.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.support.v4.app.Fragment;

import mirimex.snake.camera.camera.CameraUi;
import mirimex.snake.camera.camera.ICameraController;
import mirimex.snake.camera.camera1.Camera1Wrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Camera2Device;

/** Job 8: iv_cameraToggle switches back -> front -> back, on both camera paths. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CameraToggleTest {
    MainActivity a;

    /**
     * Returns null until the camera page exists.
     */
    ICameraController controller() {
        CameraUi page = a.getAppUi().getCameraUi();
        return page == null ? null : page.getCameraController();
    }

    /**
     * Clicks the toggle through the camera fragment's view, as a user tap would.
     */
    void toggle() {
        ((Fragment) a.getAppUi().getCameraUi()).getView().findViewById(R.id.iv_cameraToggle).performClick();
    }

    Camera camera1() {
        // The cast holds only on the camera1 path.
        return ((Camera1Wrapper) controller().getCameraWrapper()).getRawCamera();
    }

    /** Waits for camera id open with its preview running and the toggle shown. */
    void waitForCamera1(String id) throws Exception {
        AppRun.waitFor("camera " + id, 5000, () -> controller().isAvailable() && id.equals(controller().getCamId())
                && shadowOf(camera1()).isPreviewing()
                && ((Fragment) a.getAppUi().getCameraUi()).getView().findViewById(R.id.iv_cameraToggle).isShown());
    }

    @Test
    public void camera1TogglesBackFrontBack() throws Exception {
        AppRun.device(false, AppRun.PERMISSIONS);
        a = AppRun.start().get();
        waitForCamera1("0");
        // Keeps the first Camera object so the test can check after the toggle that it was
        // released.
        Camera back = camera1();
        assertFalse(controller().isFrontCamera());
        // The back camera's flash starts as "off".
        assertEquals("off", back.getParameters().getFlashMode());

        toggle();
        waitForCamera1("1");
        // The earlier camera must be released when the other one opens.
        assertTrue(shadowOf(back).isReleased());
        assertTrue(controller().isFrontCamera());
        assertFalse(controller().getCamCapabilities().supportsFlash());
        // Without flash support no flash mode is set, so the parameter reads null.
        assertNull(camera1().getParameters().getFlashMode());
        assertEquals("1600x1200", camera1().getParameters().get("picture-size"));
        // The chosen camera id is written to the app's settings.
        assertEquals("1", App.getSettings().getCameraId());

        toggle();
        waitForCamera1("0");
        assertFalse(controller().isFrontCamera());
        assertEquals("off", camera1().getParameters().getFlashMode());
    }

    @Test
    public void camera2ToggleOpensTheOtherCameraWithItsPreviewEachTime() throws Exception {
        AppRun.device(true, AppRun.PERMISSIONS);
        a = AppRun.start().get();
        String id = "0";
        // Four toggles cover 0, 1, 0, 1 and return to 0, checking each opening, not only the first
        // switch.
        for (int i = 0; i < 4; i++) {
            final String want = id;
            AppRun.waitFor("camera " + want + " previewing", 5000, () -> controller().isAvailable()
                    && want.equals(controller().getCamId()) && Camera2Device.sLastRepeatingRequest != null);
            // Only camera "1" is front-facing, and only the back camera supports flash.
            assertEquals(want.equals("1"), controller().isFrontCamera());
            assertEquals(!want.equals("1"), controller().getCamCapabilities().supportsFlash());
            // Clearing the last repeating request before toggling means the next wait only passes
            // once the newly opened camera starts its own preview.
            Camera2Device.sLastRepeatingRequest = null;
            toggle();
            id = want.equals("0") ? "1" : "0";
        }
    }
}
