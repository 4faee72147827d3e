package mirimex.snake.camera.camera2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaActionSound;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import mirimex.snake.camera.App;
import mirimex.snake.camera.AppRun;
import mirimex.snake.camera.MainActivity;
import mirimex.snake.camera.R;
import mirimex.snake.camera.events.GalleryChangedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.Camera2Device;

/** Job 3, photo on the camera2 path, and the settings the shot follows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Camera2PhotoTest {
    MainActivity a;
    /**
     * Counted by onEvent only while this test is registered on the default EventBus, which happens
     * in shutterSavesPhoto alone.
     */
    final AtomicInteger mChanged = new AtomicInteger();

    @Subscribe
    public void onEvent(GalleryChangedEvent e) {
        mChanged.incrementAndGet();
    }

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each starts on the camera2 device with permissions granted,
        // and the settings each test changes are in place before its own start call.
        AppRun.device(true, AppRun.PERMISSIONS);
    }

    void start() throws Exception {
        a = AppRun.start().get();
        // The first repeating request stands for a running preview.
        AppRun.waitFor("preview", 5000, () -> Camera2Device.sLastRepeatingRequest != null);
        AppRun.idle(1100);
    }

    View view(int id) {
        return ((Fragment) a.getAppUi().getCameraUi()).getView().findViewById(id);
    }

    File[] photos() {
        return a.getGalleryController().getGalleryDir().listFiles((d, n) -> n.endsWith(".jpg"));
    }

    /** The shot's file, once saved: its row comes last. */
    File shoot() throws Exception {
        // The count is taken before the click so the wait ends only on a new row.
        int before = rows();
        view(R.id.shutter_btn).performClick();
        AppRun.waitFor("photo", 8000, () -> rows() > before);
        // The first listed JPEG is the new shot only while the album held no JPEG before, which
        // holds for every test that calls this.
        return photos()[0];
    }

    int rows() {
        // The query returns every image row, and the cursor is closed once counted.
        try (Cursor c = row()) {
            return c.getCount();
        }
    }

    Cursor row() {
        return a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
    }

    @Test
    public void shutterSavesPhoto() throws Exception {
        start();
        // Registered after start, so only events from the shot on are counted; the finally block
        // unregisters so the subscriber does not outlive the test.
        EventBus.getDefault().register(this);
        try {
            File photo = shoot();
            assertEquals(1, photos().length);
            // The album sits one folder below DCIM.
            assertEquals("DCIM", photo.getParentFile().getParentFile().getName());
            AppRun.waitFor("thumbnail", 5000, () -> view(R.id.iv_thumbnail).getVisibility() == View.VISIBLE);
            assertTrue(((ImageView) view(R.id.iv_thumbnail)).getDrawable() instanceof BitmapDrawable);
            try (Cursor c = row()) {
                assertTrue(c.moveToFirst());
                assertEquals(photo.getAbsolutePath(), c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA)));
            }
            assertTrue(mChanged.get() > 0);
            // One press, one shot, so the shutter sound plays exactly once.
            assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
            // The shot waits for a focus run: the request before the still one starts it.
            List<Integer> triggers = new ArrayList<>();
            // Index of the first request with a JPEG orientation, taken as the still capture; it
            // stays -1 if none is found.
            int still = -1;
            // Iterated under the list's monitor, as still() also does.
            synchronized (Camera2Device.sCaptures) {
                for (CaptureRequest r : Camera2Device.sCaptures) {
                    if (r.get(CaptureRequest.JPEG_ORIENTATION) != null && still < 0)
                        still = triggers.size();
                    Integer trigger = r.get(CaptureRequest.CONTROL_AF_TRIGGER);
                    // Requests without an AF trigger are stored as -1 so indices keep matching
                    // sCaptures.
                    triggers.add(trigger == null ? -1 : trigger);
                }
            }
            // Above zero means at least one request came before the still one; on failure the
            // message prints the trigger list.
            assertTrue(triggers.toString(), still > 0);
            assertEquals(CameraMetadata.CONTROL_AF_TRIGGER_START, (int) triggers.get(still - 1));
            // The focus run completed once, with its sound.
            assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.FOCUS_COMPLETE));
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    @Test
    public void failedWriteIsToldAndNotRegistered() throws Exception {
        start();
        // A file in the album folder's place: the photo can't be written.
        File dir = a.getGalleryController().getGalleryDir();
        // delete succeeds here only because the new album is still empty; the plain file left in
        // its place makes writing the photo fail.
        assertTrue(dir.delete() && dir.createNewFile());
        view(R.id.shutter_btn).performClick();
        AppRun.waitFor("toast", 8000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(R.string.alert_error_photoSaveFailed), ShadowToast.getTextOfLatestToast());
        // The failed shot left no MediaStore row.
        assertEquals(0, rows());
    }

    @Test
    public void pauseReleasesPhotoTarget() throws Exception {
        start();
        // Reflection reads private fields, so these names must match the camera page's plugin
        // field and the plugin's reader field.
        Object plugin = ReflectionHelpers.getField(a.getAppUi().getCameraUi(), "mPhotoPlugin");
        assertNotNull(ReflectionHelpers.getField(plugin, "mPictureImageReader"));
        // Finishing the activity takes it through pause, after which the reader field must be
        // null.
        AppRun.finish();
        assertNull(ReflectionHelpers.getField(plugin, "mPictureImageReader"));
    }

    @Test
    public void flipMirrorsSavedJpeg() throws Exception {
        // The back sensor's picture: red | green over blue | white, shown turned by 90 degrees.
        App.getSettings().setFlipH("0", true);
        start();
        Bitmap b = BitmapFactory.decodeFile(shoot().getPath());
        // Mirrored as shown: the stored picture is turned, so its rows swap.
        int topLeft = b.getPixel(2, 2);
        // Blue above 200 with red under 60 rules out the red, green and white quadrants, leaving
        // only blue at the top left; the hex value is printed on failure.
        assertTrue(Integer.toHexString(topLeft), Color.blue(topLeft) > 200 && Color.red(topLeft) < 60);
    }

    @Test
    public void countdownDelaysShot() throws Exception {
        App.getSettings().setShotCountdown(2);
        start();
        view(R.id.shutter_btn).performClick();
        // With a countdown of 2 set, nothing may be saved 1200 ms after the press.
        AppRun.idle(1200);
        assertEquals(0, photos().length);
        // Not even a capture request has been sent, so the delay comes before capture and not
        // during saving.
        assertNull(Camera2Device.sLastCapture);
        AppRun.waitFor("photo", 8000, () -> photos().length > 0);
    }

    @Test
    public void locationReachesRowAndRequest() throws Exception {
        App.getSettings().setEnableLocationRecording(true);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(48.5);
        loc.setLongitude(2.25);
        loc.setTime(System.currentTimeMillis());
        // The GPS fix is set as the last known location, which the app reads when location
        // recording is on.
        shadowOf((LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
        start();
        shoot();
        try (Cursor c = row()) {
            assertTrue(c.moveToFirst());
            // Compared within 1e-6, since the row stores the coordinates as doubles.
            assertEquals(48.5, c.getDouble(c.getColumnIndex(MediaStore.Images.Media.LATITUDE)), 1e-6);
            assertEquals(2.25, c.getDouble(c.getColumnIndex(MediaStore.Images.Media.LONGITUDE)), 1e-6);
        }
        // The same fix must also go into the still request's JPEG GPS field.
        Location sent = still().get(CaptureRequest.JPEG_GPS_LOCATION);
        assertNotNull(sent);
        assertEquals(48.5, sent.getLatitude(), 1e-6);
    }

    /** The still capture request: the one with a JPEG orientation. */
    static CaptureRequest still() {
        // Static so Camera2ZoomFocusTest can use it too; the first request with a JPEG orientation
        // is returned, and the AssertionError fails the test as an assertion would.
        synchronized (Camera2Device.sCaptures) {
            for (CaptureRequest r : Camera2Device.sCaptures)
                if (r.get(CaptureRequest.JPEG_ORIENTATION) != null) return r;
        }
        throw new AssertionError("no still capture");
    }

    @Test
    public void shutterSoundOff() throws Exception {
        App.getSettings().setEnableShutterSound(false);
        start();
        shoot();
        // Idles after the save so a late sound would still be counted.
        AppRun.idle(300);
        assertEquals(0, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
        // With shutter sound off, the focus sound is silent too.
        assertEquals(0, ShadowMediaActionSound.getPlayCount(MediaActionSound.FOCUS_COMPLETE));
    }

    @Test
    public void screenFlashOnFrontCameraWithoutFlash() throws Exception {
        App.getSettings().setEnableScreenFlash(true);
        start();
        ViewGroup root = (ViewGroup) view(R.id.root);
        // The last child of the root is taken as the screen-flash view, so this depends on that
        // view being added last.
        View flash = root.getChildAt(root.getChildCount() - 1);
        // The back camera has a flash of its own.
        view(R.id.shutter_btn).performClick();
        // Checked 100 ms after the press, before the photo completes.
        AppRun.idle(100);
        assertEquals(View.GONE, flash.getVisibility());
        AppRun.waitFor("photo", 8000, () -> rows() > 0);
        // Cleared so the wait below ends only on the front camera's own preview request.
        Camera2Device.sLastRepeatingRequest = null;
        view(R.id.iv_cameraToggle).performClick();
        AppRun.waitFor("front camera", 5000, () -> a.getAppUi().getCameraUi().getCameraController().isFrontCamera()
                && Camera2Device.sLastRepeatingRequest != null);
        AppRun.idle(1500);
        // Cleared so any capture request after the front-camera press shows up.
        Camera2Device.sCaptures.clear();
        view(R.id.shutter_btn).performClick();
        AppRun.idle(100);
        assertEquals(View.VISIBLE, flash.getVisibility());
        // At 100 ms the screen flash is showing and no capture has been sent, so the flash comes
        // before the capture.
        assertTrue(Camera2Device.sCaptures.isEmpty());
        AppRun.waitFor("photo", 8000, () -> rows() > 1);
        // The flash view hides again after the second photo.
        AppRun.waitFor("flash off", 3000, () -> flash.getVisibility() == View.GONE);
    }
}
