/*
 * Runs the legacy camera1 photo module on a camera1-only device. Calls shadows Camera over
 * Camera1Device.Camera1 and logs "autoFocus", "focused" and "takePicture" into a static list,
 * which setUp clears after the device is prepared. startPreviewing starts the app and waits for a
 * running preview, and shoot presses the shutter and waits for one saved file and its thumbnail.
 * The tests check the preview surface and orientation, the saved JPEG's pixels, Exif tag and media
 * store row, whether capture waits for focus, and how zoom and tap focus reach the camera
 * parameters.
 */
package mirimex.snake.camera.camera1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import mirimex.snake.camera.App;
import mirimex.snake.camera.AppRun;
import mirimex.snake.camera.MainActivity;
import mirimex.snake.camera.R;
import mirimex.snake.camera.camera.CameraCapabilities.FlashMode;
import mirimex.snake.camera.camera.CameraCapabilities.FocusMode;
import mirimex.snake.camera.camera.CameraCapabilities.WhiteBalance;
import mirimex.snake.camera.camera.CameraUi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.Camera1Device;

/** Jobs 2, 4, 9 and 10 on a camera1-only device (the legacy photo module). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LegacyPhotoTest.Calls.class)
@SuppressWarnings("deprecation")
public class LegacyPhotoTest {
    /** The device stand-in's camera, recording the order of focus and capture. */
    @Implements(Camera.class)
    public static class Calls extends Camera1Device.Camera1 {
        /**
         * Static, so it lasts across tests and must be cleared in setUp; synchronized so the
         * list's additions and reads do not run at the same time.
         */
        static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());

        @Implementation
        @Override
        protected void autoFocus(final Camera.AutoFocusCallback cb) {
            sCalls.add("autoFocus");
            // Wraps the app's callback so "focused" is logged before the app hears the result; a
            // takePicture after it shows that capture waited for focus.
            super.autoFocus((ok, c) -> {
                sCalls.add("focused");
                cb.onAutoFocus(ok, c);
            });
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Logged before delegating, so its place in the order reflects when the app asked.
            sCalls.add("takePicture");
            super.takePicture(s, raw, jpeg);
        }
    }

    MainActivity a;

    @Before
    public void setUp() throws Exception {
        AppRun.device(false, AppRun.PERMISSIONS);
        // Cleared after device(), so each test's list starts empty.
        Calls.sCalls.clear();
    }

    CameraUi page() {
        return a.getAppUi().getCameraUi();
    }

    View view(int id) {
        return ((Fragment) page()).getView().findViewById(id);
    }

    Camera camera() {
        return ((Camera1Wrapper) page().getCameraController().getCameraWrapper()).getRawCamera();
    }

    /** Starts the app and waits for the preview, past the first second's shot throttle. */
    void startPreviewing() throws Exception {
        a = AppRun.start().get();
        // Waits until the controller is available and the shadow camera reports a running preview.
        AppRun.waitFor("preview", 5000, () -> page().getCameraController().isAvailable() && shadowOf(camera()).isPreviewing());
        AppRun.idle(1100);
    }

    File shoot() throws Exception {
        File dir = a.getGalleryController().getGalleryDir();
        view(R.id.shutter_btn).performClick();
        // 15000 ms allows up to 45 s. list() is null while the folder does not exist, and exactly
        // one file means only this shot was saved; a thumbnail drawable shows the app has finished
        // with it.
        AppRun.waitFor("photo", 15000, () -> dir.list() != null && dir.list().length == 1
                && ((ImageView) view(R.id.iv_thumbnail)).getDrawable() != null);
        return dir.listFiles()[0];
    }

    @Test
    public void startsLegacyPhotoModulePreviewingOnItsSurface() throws Exception {
        startPreviewing();
        assertTrue(page() instanceof PhotoModuleLegacy);
        assertEquals("0", page().getCameraController().getCamId());
        // The camera previews into the SurfaceView's own holder.
        assertSame(((SurfaceView) page().getViewPort().getCameraViewPort().getCameraView()).getHolder(),
                shadowOf(camera()).getPreviewDisplay());
        // The preview is turned by 90 degrees for the portrait display.
        assertEquals(90, shadowOf(camera()).getDisplayOrientation());
    }

    @Test
    public void shutterSavesFlippedJpegWithRowThumbnailAndSettings() throws Exception {
        // Settings for camera "0" are stored before start, so the camera is opened with them.
        App.getSettings().setFlipH("0", true);
        App.getSettings().setFlashMode("0", FlashMode.ON);
        App.getSettings().setWhiteBalance("0", WhiteBalance.DAYLIGHT);
        App.getSettings().setAECompensation("0", 0.5f);
        startPreviewing();
        File photo = shoot();

        assertEquals("DCIM", photo.getParentFile().getParentFile().getName());
        assertTrue(photo.getName().endsWith(".jpg"));
        Camera.Parameters p = camera().getParameters();
        assertEquals("on", p.getFlashMode());
        assertEquals("daylight", p.getWhiteBalance());
        assertEquals(6, p.getExposureCompensation());
        // A rotation of 90 matches the Exif tag and the media store orientation checked below.
        assertEquals(90, p.getInt("rotation"));
        // Mirrored left-right as shown: the sideways (Exif 90) pixels are flipped top-bottom.
        Bitmap b = BitmapFactory.decodeFile(photo.getPath());
        // The width equals the picture size's width, so the pixels are stored unturned and Exif
        // carries the rotation.
        assertEquals(p.getPictureSize().width, b.getWidth());
        assertColor(0x0000ff, b.getPixel(10, 10));
        assertColor(0xffffff, b.getPixel(b.getWidth() - 10, 10));
        assertColor(0xff0000, b.getPixel(10, b.getHeight() - 10));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                new ExifInterface(photo.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // Finds the saved photo's row by its file path.
        try (Cursor c = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, MediaStore.Images.ImageColumns.DATA + "=?",
                new String[]{photo.getPath()}, null)) {
            assertTrue("MediaStore row", c.moveToFirst());
            assertEquals(90, c.getInt(0));
        }
        // After a shot, the thumbnail is shown in place of the gallery button.
        assertEquals(View.VISIBLE, view(R.id.iv_thumbnail).getVisibility());
        assertEquals(View.GONE, view(R.id.iv_gallery).getVisibility());
    }

    /**
     * Compares each colour channel with a tolerance of 40 to allow for JPEG loss. For 0xff0000,
     * shift 16 expects 0xff and shifts 8 and 0 expect 0; the pixel's hex value is the failure
     * message.
     */
    static void assertColor(int rgb, int pixel) {
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(Integer.toHexString(pixel), (rgb >> shift) & 0xff, (pixel >> shift) & 0xff, 40);
    }

    @Test
    public void autoFocusCompletesBeforeThePicture() throws Exception {
        startPreviewing();
        // The default focus mode is "auto".
        assertEquals("auto", camera().getParameters().getFocusMode());
        shoot();
        // Exactly one focus pass, completed before the picture is taken.
        assertEquals(Arrays.asList("autoFocus", "focused", "takePicture"), Calls.sCalls);
    }

    @Test
    public void infinityFocusCapturesAtOnce() throws Exception {
        App.getSettings().setFocusMode("0", FocusMode.INFINITY);
        startPreviewing();
        assertEquals("infinity", camera().getParameters().getFocusMode());
        shoot();
        // With infinity focus the picture is taken with no auto focus at all.
        assertEquals(Arrays.asList("takePicture"), Calls.sCalls);
    }

    @Test
    public void zoomAndTapFocusReachTheParametersAndTheShotKeepsThatFocus() throws Exception {
        startPreviewing();
        ((SeekBar) view(R.id.zoom_slider)).setProgress(50);
        // 1.5x is index 2 of the zoom ratios 100,125,150,...
        AppRun.waitFor("zoom", 2000, () -> camera().getParameters().getZoom() == 2);

        View overlay = view(R.id.camera_overlay);
        // Taps at a quarter of the overlay's width and height, with down and up 50 ms apart.
        float x = overlay.getWidth() / 4f, y = overlay.getHeight() / 4f;
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Waits for the tap's focus pass to finish before reading the areas.
        AppRun.waitFor("focused", 2000, () -> Calls.sCalls.contains("focused"));
        // The view's top left quarter is the sensor's bottom left one (sensor turned by 90).
        Rect focus = camera().getParameters().getFocusAreas().get(0).rect;
        // Camera areas run from -1000 to 1000 on each axis, so the centre of a quarter region lies
        // at about 500 from the middle; 30 is the tolerance.
        assertEquals(-500, focus.centerX(), 30);
        assertEquals(500, focus.centerY(), 30);
        // The metering area follows the same region as the focus area.
        assertEquals(-500, camera().getParameters().getMeteringAreas().get(0).rect.centerX(), 30);
        // The tap leaves the zoom set by the slider as it was.
        assertEquals(2, camera().getParameters().getZoom());
        // The shot right after uses that focus: no second auto focus.
        shoot();
        // Still a single autoFocus: the shot reuses the tap's focus instead of focusing again.
        assertEquals(Arrays.asList("autoFocus", "focused", "takePicture"), Calls.sCalls);
    }
}
