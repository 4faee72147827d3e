/*
 * Runs the whole app in whistle remote mode, with Robolectric's AudioRecord source playing mSound.
 * It checks three things: a whistle takes one photo after a delay, the gallery page stops
 * microphone reads, and a failing read shows a toast. The source sleeps as long as real audio
 * would take, counts reads in mReads, then copies mSound from mPos and fills with silence past its
 * end. whistle() swaps in a new tone under the same lock the reader takes, so a read never sees a
 * new array with an old position.
 */
package mirimex.snake.camera.remoteControl;

import static org.junit.Assert.*;

import android.media.AudioRecord;
import android.support.v4.app.Fragment;

import mirimex.snake.camera.App;
import mirimex.snake.camera.AppRun;
import mirimex.snake.camera.MainActivity;
import mirimex.snake.camera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import standin.Camera2Device;

@RunWith(RobolectricTestRunner.class)
public class WhistleTest {
    /**
     * Used for both the reader's sleep and the tone. For example, a read of 2205 samples sleeps
     * 2205 * 1000 / 22050 = 100 ms.
     */
    static final int RATE = 22050;
    ActivityController<MainActivity> c;
    MainActivity a;
    final AtomicInteger mReads = new AtomicInteger();
    /**
     * volatile because microphone threads read it while the test thread replaces it.
     */
    volatile short[] mSound = new short[0];
    volatile boolean mFail;
    /**
     * Guarded by the instance lock: the reader advances it, and whistle() resets it to 0.
     */
    int mPos;

    @Before
    public void setUp() throws Exception {
        AppRun.device(true, AppRun.PERMISSIONS);
        App.getSettings().setRemoteMode("whistle");
        // Faint whistles are heard only at the sensitivity the settings give.
        App.getSettings().setWhistleSensitivity(100);
        // Only this run's microphone threads hear the sound; those of earlier runs hear silence.
        final long first = new Thread().getId();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] b, int off, int n, boolean blocking) {
                try {
                    Thread.sleep(n * 1000L / RATE);
                } catch (InterruptedException e) {
                    return 0;
                }
                if (Thread.currentThread().getId() < first) return n;
                mReads.incrementAndGet();
                // The read is counted before the failure check, so setUp's wait on mReads still
                // passes while mFail is set.
                if (mFail) return AudioRecord.ERROR_INVALID_OPERATION;
                synchronized (WhistleTest.this) {
                    for (int i = 0; i < n; i++, mPos++) b[off + i] = mPos < mSound.length ? mSound[mPos] : 0;
                }
                return n;
            }
        });
        c = AppRun.start();
        a = c.get();
        // Setup ends once a repeating preview request exists and the microphone has been read at
        // least once.
        AppRun.waitFor("preview", 5000, () -> Camera2Device.sLastRepeatingRequest != null && mReads.get() > 0);
    }

    @After
    public void tearDown() {
        c.pause().stop().destroy();
    }

    synchronized void whistle(double amp) {
        // 0.6 s of a 2500 Hz tone: 22050 * 6 / 10 = 13230 samples, peaking at amp.
        mSound = new short[RATE * 6 / 10];
        for (int i = 0; i < mSound.length; i++) mSound[i] = (short) (amp * Math.sin(2 * Math.PI * 2500 * i / RATE));
        mPos = 0;
    }

    int photos() {
        File[] files = a.getGalleryController().getGalleryDir().listFiles((d, n) -> n.endsWith(".jpg"));
        return files == null ? 0 : files.length;
    }

    @Test
    public void whistleTakesShotAfterDelay() throws Exception {
        AppRun.idle(1100);
        long t = System.currentTimeMillis();
        whistle(300);
        AppRun.waitFor("photo", 5000, () -> photos() > 0);
        // The photo must come at least 1000 ms after the whistle. The wait and count that follow
        // show the same whistle takes no second photo.
        assertTrue(System.currentTimeMillis() - t >= 1000);
        AppRun.idle(1500);
        assertEquals(1, photos());
    }

    @Test
    public void galleryPageReleasesMicrophone() throws Exception {
        a.getAppUi().getPager().setCurrentItem(1);
        int reads = mReads.get();
        AppRun.idle(500);
        // No new reads in 500 ms on the gallery page means the microphone was let go. Back on the
        // camera page, reads must resume within 2000 ms.
        assertEquals(reads, mReads.get());
        a.getAppUi().getPager().setCurrentItem(0);
        AppRun.waitFor("microphone again", 2000, () -> mReads.get() > reads);
    }

    @Test
    public void failingMicrophoneTold() throws Exception {
        mFail = true;
        AppRun.waitFor("toast", 3000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(R.string.alert_error_micFailed), ShadowToast.getTextOfLatestToast());
    }
}
