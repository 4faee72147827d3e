/*
 * Drives the app on a device with only the old camera API through a video recording cycle,
 * checking that the camera is unlocked while the recorder uses it and locked again, with the
 * preview running, once recording stops. The helpers page, view and camera look up the current
 * camera page on every call, because switching modules replaces the page and its camera, so a
 * cached reference would still point at the photo module's released camera. The device must be set
 * up through AppRun before start, and each step waits on a polled condition because camera state
 * changes asynchronously.
 */
package mirimex.snake.camera.camera1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import mirimex.snake.camera.AppRun;
import mirimex.snake.camera.MainActivity;
import mirimex.snake.camera.R;
import mirimex.snake.camera.camera.CameraUi;
import mirimex.snake.camera.ui.AppUi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

/** Job 6 on a camera1-only device: the legacy video module records through MediaRecorder. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class LegacyVideoTest {
    MainActivity a;

    CameraUi page() {
        return a.getAppUi().getCameraUi();
    }

    View view(int id) {
        return ((Fragment) page()).getView().findViewById(id);
    }

    /**
     * Unwraps the controller's wrapper to the raw Camera and its Robolectric shadow; the cast
     * holds only while the page runs on Camera1Wrapper, as the legacy modules here do.
     */
    ShadowCamera camera() {
        return shadowOf(((Camera1Wrapper) page().getCameraController().getCameraWrapper()).getRawCamera());
    }

    @Test
    public void shutterRecordsWithTheCameraUnlockedThenTakesItBack() throws Exception {
        // Configured before start so the activity sees it; false here, where the camera2 tests
        // pass true, gives the camera1-only device the class comment names.
        AppRun.device(false, AppRun.PERMISSIONS);
        a = AppRun.start().get();
        AppRun.waitFor("photo preview", 5000, () -> page().getCameraController().isAvailable() && camera().isPreviewing());
        // Kept so that, after the switch, the test can check that this camera was released rather
        // than handed on to the video module.
        ShadowCamera photoCamera = camera();
        a.getAppUi().selectModule(AppUi.MODULE_VIDEO);
        AppRun.waitFor("video preview", 5000, () -> page() instanceof VideoModuleLegacy
                && page().getCameraController().isAvailable() && camera().isPreviewing());
        assertTrue("the photo module's camera released", photoCamera.isReleased());
        Camera.Parameters p = ((Camera1Wrapper) page().getCameraController().getCameraWrapper()).getParameters();
        // The video module opens its own camera with the recording hint parameter set.
        assertEquals("true", p.get("recording-hint"));
        AppRun.idle(1100);

        view(R.id.shutter_btn).performClick();
        AppRun.waitFor("recording", 3000, () -> view(R.id.chronometer_panel).getVisibility() == View.VISIBLE);
        // MediaRecorder can use the camera only while it is unlocked, and the shadow reports that
        // lock state.
        assertFalse("camera unlocked for the recorder", camera().isLocked());
        File dir = a.getGalleryController().getGalleryDir();
        // Nothing is in the album while recording is under way; the file appears only after the
        // stop.
        assertEquals(0, dir.list().length);

        // Records for half a second so the stored duration can be checked against 500 ms below.
        AppRun.idle(500);
        view(R.id.shutter_btn).performClick();
        // The save counts as finished only once the file exists and the thumbnail has been given
        // an image.
        AppRun.waitFor("saved", 5000, () -> dir.list().length == 1
                && ((ImageView) view(R.id.iv_thumbnail)).getDrawable() != null);
        File video = dir.listFiles()[0];
        assertTrue(video.getName().endsWith(".mp4") && video.length() > 0);
        assertEquals(View.GONE, view(R.id.chronometer_panel).getVisibility());
        // Locked and previewing again means the module took the camera back from the recorder.
        assertTrue("camera reconnected", camera().isLocked());
        assertTrue(camera().isPreviewing());
        // Finds the MediaStore row by the file's path, asking only for its duration.
        try (Cursor c = a.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.VideoColumns.DURATION}, MediaStore.Video.VideoColumns.DATA + "=?",
                new String[]{video.getPath()}, null)) {
            assertTrue("MediaStore row", c.moveToFirst());
            // At least the 500 ms idled between start and stop.
            assertTrue(c.getLong(0) >= 500);
        }
        assertEquals(View.VISIBLE, view(R.id.iv_thumbnail).getVisibility());

        // A second recording starts from the camera taken back.
        AppRun.idle(1100);
        view(R.id.shutter_btn).performClick();
        AppRun.waitFor("recording again", 3000, () -> view(R.id.chronometer_panel).getVisibility() == View.VISIBLE);
        assertFalse(camera().isLocked());
    }
}
