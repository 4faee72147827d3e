package mirimex.snake.camera.camera2;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import mirimex.snake.camera.AppRun;
import mirimex.snake.camera.MainActivity;
import mirimex.snake.camera.R;
import mirimex.snake.camera.ui.AppUi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.Camera2Device;

/** Job 5, video on the camera2 path. */
@RunWith(RobolectricTestRunner.class)
public class Camera2VideoTest {
    MainActivity a;

    View view(int id) {
        return ((Fragment) a.getAppUi().getCameraUi()).getView().findViewById(id);
    }

    @Test
    public void shutterStartsAndStopsRecording() throws Exception {
        AppRun.device(true, AppRun.PERMISSIONS);
        a = AppRun.start().get();
        AppRun.waitFor("photo preview", 5000, () -> Camera2Device.sLastRepeatingRequest != null);
        Camera2Device.sLastRepeatingRequest = null;
        a.getAppUi().selectModule(AppUi.MODULE_VIDEO);
        AppRun.waitFor("video preview", 8000, () -> a.getAppUi().getCameraUi() instanceof VideoModule
                && Camera2Device.sLastRepeatingRequest != null);
        AppRun.idle(1100);
        view(R.id.shutter_btn).performClick();
        // The chronometer being shown marks recording as under way.
        AppRun.waitFor("recording", 5000, () -> view(R.id.chronometer).isShown());
        // The repeating request feeds the recorder as well as the preview.
        java.util.Collection<?> targets = org.robolectric.util.ReflectionHelpers.callInstanceMethod(
                Camera2Device.sLastRepeatingRequest, "getTargets");
        // Two targets: the preview surface and the recorder surface.
        assertEquals(2, targets.size());
        // 1.5 s of recording makes the stored duration at least the 1000 ms asserted below.
        AppRun.idle(1500);
        view(R.id.shutter_btn).performClick();
        File album = a.getGalleryController().getGalleryDir();
        AppRun.waitFor("thumbnail", 8000, () -> view(R.id.iv_thumbnail).getVisibility() == View.VISIBLE);
        // The chronometer hides once recording stops.
        assertFalse(view(R.id.chronometer).isShown());
        File[] videos = album.listFiles((d, n) -> n.endsWith(".mp4"));
        // Exactly one MP4 was written to the album.
        assertEquals(1, videos.length);
        assertTrue(videos[0].length() > 0);
        assertTrue(((ImageView) view(R.id.iv_thumbnail)).getDrawable() instanceof BitmapDrawable);
        try (Cursor c = a.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(videos[0].getAbsolutePath(), c.getString(c.getColumnIndex(MediaStore.Video.Media.DATA)));
            // At least 1000 ms, from the 1.5 s idled while recording.
            assertTrue(c.getLong(c.getColumnIndex(MediaStore.Video.Media.DURATION)) >= 1000);
        }
    }
}
