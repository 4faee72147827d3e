package mirimex.snake.camera.camera2;

import static org.junit.Assert.*;

import android.graphics.Rect;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.MediaActionSound;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import mirimex.snake.camera.App;
import mirimex.snake.camera.AppRun;
import mirimex.snake.camera.MainActivity;
import mirimex.snake.camera.R;
import mirimex.snake.camera.prefs.VolumeButtonsActivatorValues;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaActionSound;

import standin.Camera2Device;

/** Jobs 9 and 10 on the camera2 path: zoom by slider and volume keys, volume keys as shutter, tap to focus. */
@RunWith(RobolectricTestRunner.class)
public class Camera2ZoomFocusTest {
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        AppRun.device(true, AppRun.PERMISSIONS);
        a = AppRun.start().get();
        AppRun.waitFor("preview", 5000, () -> Camera2Device.sLastRepeatingRequest != null);
        AppRun.idle(1100);
    }

    View view(int id) {
        return ((Fragment) a.getAppUi().getCameraUi()).getView().findViewById(id);
    }

    static Rect crop() {
        // Null until a repeating request exists; setUp waits for one.
        return Camera2Device.sLastRepeatingRequest.get(CaptureRequest.SCALER_CROP_REGION);
    }

    int photoRows() {
        try (android.database.Cursor c = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            return c.getCount();
        }
    }

    boolean key(int action, int code) {
        // True when some view in the page handled the key; false means it goes on to the system.
        return ((Fragment) a.getAppUi().getCameraUi()).getView().dispatchKeyEvent(new KeyEvent(action, code));
    }

    @Test
    public void sliderZoomsTheCropRegion() throws Exception {
        // The full 4000 by 3000 sensor region with no zoom.
        assertEquals(new Rect(0, 0, 4000, 3000), crop());
        ((SeekBar) view(R.id.zoom_slider)).setProgress(50);
        // Progress 50 means 1.5x: width 4000/1.5 ≈ 2667 and height 2000, centred, so the left edge
        // is (4000 − 2667)/2 ≈ 667 and the top is 500.
        AppRun.waitFor("zoom 1.5", 3000, () -> new Rect(667, 500, 3333, 2500).equals(crop()));
    }

    @Test
    public void volumeKeysZoomShootOrPassThrough() throws Exception {
        SeekBar slider = (SeekBar) view(R.id.zoom_slider);
        // disabled by default: the keys go on to the system
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(0, slider.getProgress());

        App.getSettings().setVolumeButtonsActivator(VolumeButtonsActivatorValues.ZOOM);
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Each volume-up press moves the slider by 3, so two presses give 6, read as 1.06x.
        assertEquals(6, slider.getProgress());
        // The crop width is 4000/1.06 truncated to int.
        AppRun.waitFor("zoom 1.06", 3000, () -> crop().width() == (int) (4000 / 1.06f));
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Volume-down steps back by 3.
        assertEquals(3, slider.getProgress());
        // Zooming by key takes no photo.
        assertEquals(0, photoRows());

        App.getSettings().setVolumeButtonsActivator(VolumeButtonsActivatorValues.SHUTTER);
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // In shutter mode both the down and up events are consumed, and the pair gives a single
        // photo.
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        AppRun.waitFor("photo", 8000, () -> photoRows() == 1);
        // The shutter key leaves the zoom at 3.
        assertEquals(3, slider.getProgress());
        // The shot is zoomed as the preview is.
        assertEquals(crop(), Camera2PhotoTest.still().get(CaptureRequest.SCALER_CROP_REGION));
        // Progress 3 means 1.03x, so the width is 4000/1.03 truncated.
        assertEquals((int) (4000 / 1.03f), crop().width());
    }

    @Test
    public void tapFocusesOnTheTappedArea() throws Exception {
        View overlay = view(R.id.camera_overlay);
        // The upper left of the portrait view is the lower left of the back sensor (turned by 90).
        float x = overlay.getWidth() / 4f, y = overlay.getHeight() / 4f;
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppRun.waitFor("focus lock", 3000, () -> ShadowMediaActionSound.getPlayCount(MediaActionSound.FOCUS_COMPLETE) == 1);
        MeteringRectangle[] af = Camera2Device.sLastRepeatingRequest.get(CaptureRequest.CONTROL_AF_REGIONS);
        assertEquals(1, af.length);
        Rect r = af[0].getRect();
        // The centre lies in the left half and lower half of the 4000 by 3000 region, as the
        // rotation comment predicts; the rectangle is printed on failure.
        assertTrue(r.toString(), r.centerX() < 2000 && r.centerY() > 1500);
        assertEquals(CameraMetadata.CONTROL_AF_TRIGGER_START,
                (int) Camera2Device.sCaptures.get(0).get(CaptureRequest.CONTROL_AF_TRIGGER));
        // Tap to focus takes no photo.
        assertEquals(0, photoRows());
    }
}
