/*
 * Feeds synthetic PCM straight to a SoundManager through Robolectric's AudioRecord source and
 * counts the whistles its listener reports. hear() installs the source, starts detection at a
 * given sensitivity and waits until the sound plus half a second of silence has been read. It then
 * stops detection and idles the main looper so that queued callbacks have reached the counters.
 * tone() and concat() build the signals at SoundManager.RATE.
 */
package mirimex.snake.camera.remoteControl.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;

import mirimex.snake.camera.AppRun;

import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {
    static final int RATE = SoundManager.RATE;
    /**
     * hear() resets whistles each call, but errors adds up over a whole test.
     */
    int whistles, errors;

    @Before
    public void closeLastApp() {
        // An app left running by an earlier test would read this test's sound too.
        AppRun.finish();
    }

    /** Feeds pcm then silence to the microphone; answers the whistles. */
    int hear(float sensitivity, final short[] pcm) throws Exception {
        // Released by the reader once more than RATE / 2 samples past the end of pcm have been
        // read, which is half a second of silence.
        final CountDownLatch done = new CountDownLatch(1);
        whistles = 0;
        // Microphone threads of earlier runs fail, so only this manager hears the sound.
        final long first = new Thread().getId();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Position in pcm, kept across reads. Reads past its end give zeros.
            int pos;
            public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                if (Thread.currentThread().getId() < first)
                    return AudioRecord.ERROR_INVALID_OPERATION;
                for (int i = 0; i < n; i++, pos++)
                    a[off + i] = pos < pcm.length ? pcm[pos] : 0;
                if (pos > pcm.length + RATE / 2)
                    done.countDown();
                return n;
            }
        });
        SoundManager m = new SoundManager();
        m.setListener(new SoundControlListener() {
            public void onWhistleDetected() {
                whistles++;
            }
            public void onException() {
                errors++;
            }
        });
        m.setSensitivity(sensitivity);
        m.enableWhistleDetection(true);
        m.startDetection();
        // Fails the test if the reader does not get half a second past the sound within 20 s.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        m.stopDetection();
        assertFalse(m.isDetecting());
        // Idling the main looper runs callbacks posted there, so whistles is complete when it is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return whistles;
    }

    static short[] tone(double seconds, double hz, double amp) {
        // The length is cut to whole samples: (int) (0.8 * RATE). An hz or amp of 0 gives silence.
        short[] s = new short[(int) (seconds * RATE)];
        for (int i = 0; i < s.length; i++)
            s[i] = (short) (amp * Math.sin(2 * Math.PI * hz * i / RATE));
        return s;
    }

    static short[] concat(short[]... parts) {
        int n = 0, k = 0;
        for (short[] p : parts) n += p.length;
        short[] all = new short[n];
        for (short[] p : parts)
            for (short v : p)
                all[k++] = v;
        return all;
    }

    @Test
    public void whistleHeardOncePerWhistle() throws Exception {
        short[] quiet = tone(0.5, 0, 0);
        // Tones at 2500 Hz and 1800 Hz, each followed by 0.5 s of silence, give exactly two
        // whistles, so each whistle is reported once, not once per read.
        assertEquals(2, hear(0.6f, concat(tone(0.8, 2500, 6000), quiet, tone(0.6, 1800, 6000), quiet)));
        // A faint whistle needs a high sensitivity.
        assertEquals(0, hear(0.1f, concat(tone(0.8, 2500, 300), quiet)));
        // The same amplitude-300 tone that was missed at 0.1 is heard at 1.
        assertEquals(1, hear(1f, concat(tone(0.8, 2500, 300), quiet)));
        assertEquals(0, errors);
    }

    @Test
    public void noiseSpeechHumBlipAndSilenceNotHeard() throws Exception {
        // The seed of 1 makes the noise and speech samples the same on every run.
        Random r = new Random(1);
        short[] noise = new short[RATE * 2], speech = new short[RATE * 2];
        for (int i = 0; i < noise.length; i++) {
            noise[i] = (short) (r.nextGaussian() * 4000);
            // The speech-like signal is harmonics from 120 to 780 Hz, each weaker as frequency
            // rises, under a 4 Hz envelope.
            double env = 0.5 + 0.5 * Math.sin(2 * Math.PI * 4 * i / RATE), v = 0;
            for (int hz : new int[] {120, 240, 360, 500, 780})
                v += Math.sin(2 * Math.PI * hz * i / RATE) * 2500 / (1 + hz / 400.0);
            speech[i] = (short) (env * v);
        }
        // Besides the noise and speech, a steady 500 Hz tone and a 0.1 s 2500 Hz blip must also go
        // unheard at full sensitivity.
        assertEquals(0, hear(1f, concat(noise, speech, tone(1, 500, 6000), tone(.1, 2500, 6000))));
    }
}
