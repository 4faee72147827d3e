/*
 * Prepares and drives a full app run for the Robolectric tests. device() closes the previous run,
 * drops the singletons, reruns the application's onCreate, installs the camera and media devices,
 * grants permissions, feeds the microphone silence and sets up the ad server with three approved
 * StartApp native ads. start() then builds MainActivity, and idle and waitFor let real background
 * threads and the server answer while the main looper runs. device() must come before start();
 * sServer and sLast are static and shared by whichever test runs next.
 */
package mirimex.snake.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import mirimex.snake.camera.prefs.SettingsHelper;

import com.privenex.tafad.TafadUtil;
import com.privenex.tafad.db.DbHelper;
import com.privenex.tafad.settings.ProviderDao;
import com.privenex.tafad.settings.SettingsManager;
import com.privenex.tafad.ads.AppAdResource;
import com.startapp.android.publish.ads.nativead.NativeAdDetails;
import com.startapp.android.publish.ads.nativead.StartAppNativeAd;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import standin.AdServerStandIn;
import standin.Camera1Device;
import standin.Camera2Device;
import standin.MediaStoreProvider;

/**
 * Starts the app as the device stand-in presents it: its cameras (both APIs, or camera1 only), its
 * media provider, the permissions granted, the ad server stand-in with StartApp ads, and a quiet microphone.
 */
public class AppRun {
    /**
     * The provider key the server is given with priority 1; adKey also folds it into every ad key.
     */
    public static final String STARTAPP_KEY = "YOUR_STARTAPP_KEY";
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Public so tests can read what the server received, such as registered ads.
     */
    public static AdServerStandIn sServer;
    private static ActivityController<MainActivity> sLast;

    public static void device(boolean camera2, String... permissions) throws Exception {
        // Closing the previous run first releases its camera and observers before its singletons
        // are dropped.
        finish();
        // Singletons outlive a test's application: each test starts from a fresh one.
        for (Class<?> c : new Class<?>[]{SettingsHelper.class, SettingsManager.class, ProviderDao.class, DbHelper.class})
            ReflectionHelpers.setStaticField(c, "sInstance", null);
        // Reruns the application's startup so it rebuilds its state after the singletons were
        // cleared.
        RuntimeEnvironment.getApplication().onCreate();
        // Camera1 is always installed; camera2 only when asked for, which gives a camera1-only
        // device otherwise.
        Camera1Device.install();
        MediaStoreProvider.install();
        if (camera2)
            Camera2Device.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // Silence at the pace of a real microphone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                // About 20 ms per read paces the input like a real microphone instead of a busy
                // loop.
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // An interrupted read reports no samples.
                    return 0;
                }
                // Reports every requested sample as read, without writing into the array.
                return n;
            }
        });
        sServer = AdServerStandIn.start();
        // Reset before configuring, so only this run's provider and approvals are set.
        sServer.reset();
        sServer.setProvider(STARTAPP_KEY, 1);
        // ADS is static, so it is emptied before app1 to app3 are added, each approved with 1;
        // AdsTest then adds a fourth ad the server does not know.
        StartAppNativeAd.ADS.clear();
        for (int i = 1; i <= 3; i++) {
            String pkg = "com.example.app" + i;
            StartAppNativeAd.ADS.add(new NativeAdDetails("Ad app " + i, pkg, "", "", 4f));
            sServer.setApproval(adKey(pkg), 1);
        }
    }

    /** The key tafad gives a StartApp ad for this package. */
    public static String adKey(String pkg) {
        // Joins "1", the provider key, the ad type and the store details URL of the package, then
        // hashes it; AdsTest compares this with the key the app registers, so it must stay in step
        // with tafad's key.
        return TafadUtil.md5("1" + STARTAPP_KEY + new AppAdResource().getType()
                + "http://play.google.com/store/apps/details?id=" + pkg);
    }

    /** Closes the last run's app, so its camera, microphone and observers don't outlive its test. */
    public static void finish() {
        // Skips an activity already destroyed, so the lifecycle is not driven twice.
        if (sLast != null && !sLast.get().isDestroyed()) {
            try {
                sLast.pause().stop().destroy();
            } catch (Throwable t) {
                // Its window's last removal can fail on this test's fresh looper; the app is closed by then.
            }
        }
        sLast = null;
    }

    public static ActivityController<MainActivity> start() {
        // setup() takes the activity through create, start and resume; the 500 ms idle lets the
        // startup work run.
        ActivityController<MainActivity> c = sLast = Robolectric.buildActivity(MainActivity.class).setup();
        idle(500);
        return c;
    }

    /** Runs the main looper for ms of real time, so the background thread and the server answer. */
    public static void idle(long ms) {
        // Each round advances the looper's clock by 20 ms and sleeps 20 ms of real time, so both
        // posted main-thread tasks and real threads make progress; the do-while runs at least one
        // round even for 0 ms.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Idles until the condition holds, or fails after ms (thrice that, for slower machines). */
    public static void waitFor(String what, long ms, Callable<Boolean> condition) throws Exception {
        // The budget is tripled: 5000 ms allows 15 s. The condition is checked before each idle,
        // so a condition already true returns at once, and exceptions thrown by the condition
        // propagate.
        long end = System.currentTimeMillis() + 3 * ms;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            idle(50);
        }
    }
}
