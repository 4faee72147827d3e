/*
 * Runs microphone capture and sound detection on one worker thread, which start and stop control
 * through the shared mThread field. The loop keeps running only while mThread still points to its
 * own thread. Each 1024-sample buffer goes to one Detector, which keeps its state across buffers.
 * An event or a failure is posted to the main thread and delivered to whatever listener is set at
 * that moment. The sensitivity and the two switches are volatile, so a change takes effect on the
 * next buffer without a restart.
 */
package mirimex.snake.camera.remoteControl.sound;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.privenex.taflib.helpers.LogHelper;

/**
 * Reads the microphone on its own thread and tells the listener once per whistle or clap heard.
 * A whistle is a narrow tone in 1-4 kHz held for WHISTLE_FRAMES buffers; a clap is a loud,
 * broad-band jump over the background that is over within CLAP_MAX_FRAMES buffers.
 */
public class SoundManager {
    public static String TAG = SoundManager.class.getSimpleName();

    /**
     * At 22050 Hz a 1024-sample transform gives bins about 21.5 Hz wide, and N must stay a power
     * of two for fft.
     */
    static final int RATE = 22050, N = 1024;    // one buffer ~46 ms
    static final int WHISTLE_FRAMES = 5;        // ~230 ms of steady tone
    static final int CLAP_MAX_FRAMES = 3;       // ~140 ms
    /**
     * Integer division gives LOW_BIN 46 (about 990 Hz) and HIGH_BIN 185 (about 3980 Hz), so the
     * peak plus or minus 2 bins stays inside the spectrum.
     */
    static final int LOW_BIN = 1000 * N / RATE, HIGH_BIN = 4000 * N / RATE;

    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    protected volatile SoundControlListener mListener;
    protected volatile Thread mThread;
    protected volatile boolean mWhistle, mClapping;
    protected volatile float mSensitivity = 0.5f;

    public void setListener(SoundControlListener listener) {
        mListener = listener;
    }

    /**
     * 0..1: higher accepts fainter and less pure sounds.
     */
    public void setSensitivity(float value) {
        mSensitivity = value;
    }

    public boolean isDetecting() {
        return mThread != null;
    }

    public boolean isDetectingWhistle() {
        return mWhistle && isDetecting();
    }

    public boolean isDetectingClapping() {
        return mClapping && isDetecting();
    }

    public void enableWhistleDetection(boolean state) {
        mWhistle = state;
    }

    public void enableClappingDetection(boolean state) {
        mClapping = state;
    }

    public synchronized void startDetection() {
        if (mThread != null)
            return;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, TAG);
        mThread.start();
    }

    /**
     * Ends the loop and waits (briefly) until it has released the microphone.
     */
    public void stopDetection() {
        Thread thread;
        synchronized (this) {
            // Clearing mThread under the lock is the stop signal: the loop compares it with its
            // own thread before every read and exits at the next check. A start right after this
            // may create a new thread while the old one is still finishing.
            thread = mThread;
            mThread = null;
        }
        // Joining from the loop thread itself would never return, so in that case the field is
        // only cleared.
        if (thread == null || thread == Thread.currentThread())
            return;
        try {
            thread.join(1000);
        } catch (InterruptedException e) {
            LogHelper.logx(e);
        }
    }

    protected void loop() {
        Thread self = Thread.currentThread();
        AudioRecord record = null;
        boolean failed = false;
        try {
            // The buffer is at least N * 8 bytes, room for four buffers of 16-bit samples, or more
            // when the device minimum is larger.
            int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), N * 8);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size);
            if (record.getState() != AudioRecord.STATE_INITIALIZED)
                throw new IllegalStateException("microphone not initialized");
            record.startRecording();
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
                throw new IllegalStateException("microphone not recording");
            short[] buf = new short[N];
            Detector detector = new Detector();
            while (mThread == self) {
                int n = 0;
                // read may return fewer samples than asked, so this loop fills the whole buffer
                // before analysis; the stop check here lets a stop end the loop mid-buffer.
                while (n < N && mThread == self) {
                    int r = record.read(buf, n, N - n);
                    if (r < 0)
                        throw new IllegalStateException("microphone read error " + r);
                    n += r;
                }
                if (mThread == self && detector.process(buf, mSensitivity, mWhistle, mClapping))
                    post(false);
            }
        } catch (Exception e) {
            LogHelper.logx(e);
            // An error raised after a stop was requested is logged but not reported to the
            // listener.
            failed = mThread == self;
        } finally {
            if (record != null)
                record.release();
            if (failed)
                post(true);
            // The field is cleared only if it still names this thread, so a loop started in the
            // meantime keeps its own mThread.
            synchronized (this) {
                if (mThread == self)
                    mThread = null;
            }
        }
    }

    protected void post(final boolean error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the message runs, so a listener removed in between
                // gets nothing.
                SoundControlListener l = mListener;
                if (l == null)
                    return;
                if (error)
                    l.onException();
                else
                    l.onWhistleDetected();
            }
        });
    }

    /**
     * Per-session state of the analysis; process() answers true once per sound event.
     */
    static class Detector {
        final double[] mRe = new double[N], mIm = new double[N], mPower = new double[N / 2];
        int mToneFrames, mLoudFrames;
        double mBackground = -1;

        boolean process(short[] buf, float s, boolean whistle, boolean clapping) {
            double sum = 0, total = 0, maxBin = 0;
            for (int i = 0; i < N; i++) {
                sum += (double) buf[i] * buf[i];
                // The window tapers both ends of the buffer to zero, so a tone lying between bins
                // does not smear over the whole spectrum.
                mRe[i] = buf[i] * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (N - 1)));   // Hann window
                mIm[i] = 0;
            }
            fft(mRe, mIm);
            // Bin 0, the constant offset, is left out of the total and the peak, and mPower[0]
            // stays 0.
            for (int k = 1; k < N / 2; k++) {
                mPower[k] = mRe[k] * mRe[k] + mIm[k] * mIm[k];
                total += mPower[k];
                maxBin = Math.max(maxBin, mPower[k]);
            }
            double rms = Math.sqrt(sum / N);
            double level = 3000 * Math.pow(0.02, s);    // RMS floor: 3000 at 0, ~420 at 0.5, 60 at 1
            boolean event = false;

            // Whistle: the strongest 5-bin band in range holds most of the energy.
            int peak = LOW_BIN;
            for (int k = LOW_BIN; k <= HIGH_BIN; k++)
                if (mPower[k] > mPower[peak])
                    peak = k;
            double band = 0;
            for (int k = peak - 2; k <= peak + 2; k++)
                band += mPower[k];
            // The tone must be loud enough and concentrated: at s = 0.5 the five bins need over
            // 60% of the energy, and at s = 0 over 75%.
            if (whistle && rms > level && band > (0.75 - 0.3 * s) * total) {
                // Firing only when the count equals WHISTLE_FRAMES, not whenever it exceeds it,
                // gives one event per held tone; the count keeps rising until the tone breaks.
                if (++mToneFrames == WHISTLE_FRAMES)
                    event = true;
            } else {
                mToneFrames = 0;
            }

            // Clap: loud jump over the running background, no bin dominating, short.
            if (mBackground < 0)
                mBackground = rms;
            // Example at s = 0.5 with a background of 200: level is about 424, so loud is the
            // larger of 848 and 800, which is 848.
            double loud = Math.max(2 * level, mBackground * (6 - 4 * s));
            // A maxBin under a tenth of the total rules out a strong tone. Continuing the example,
            // two buffers at RMS 3000 followed by one at 250, which is below the larger of 424 and
            // 300, make one clap. A buffer between the two thresholds ends the run without an
            // event.
            if (rms > loud && maxBin < 0.1 * total) {
                mLoudFrames++;
            } else {
                // Over only once the sound is back near the background, not just under the threshold.
                if (clapping && mLoudFrames > 0 && mLoudFrames <= CLAP_MAX_FRAMES
                        && rms < Math.max(level, 1.5 * mBackground))
                    event = true;
                mLoudFrames = 0;
            }
            if (mLoudFrames == 0 || mLoudFrames > CLAP_MAX_FRAMES)    // a clap doesn't raise the background
                mBackground = 0.9 * mBackground + 0.1 * rms;
            return event;
        }

        /**
         * In-place iterative radix-2 Cooley-Tukey transform with the forward sign; the length must
         * be a power of two, and re and im hold the spectrum afterwards.
         */
        static void fft(double[] re, double[] im) {
            int n = re.length;
            // Reorders the samples by bit-reversed index, with j carried along as the reversed
            // counter; swapping only when i < j handles each pair once.
            for (int i = 1, j = 0; i < n; i++) {
                int bit = n >> 1;
                for (; (j & bit) != 0; bit >>= 1)
                    j ^= bit;
                j ^= bit;
                if (i < j) {
                    double t = re[i]; re[i] = re[j]; re[j] = t;
                    t = im[i]; im[i] = im[j]; im[j] = t;
                }
            }
            for (int len = 2; len <= n; len <<= 1) {
                double a = -2 * Math.PI / len;
                for (int i = 0; i < n; i += len) {
                    for (int k = 0; k < len / 2; k++) {
                        double c = Math.cos(a * k), sn = Math.sin(a * k);
                        int p = i + k, q = p + len / 2;
                        double xr = re[q] * c - im[q] * sn, xi = re[q] * sn + im[q] * c;
                        re[q] = re[p] - xr;
                        im[q] = im[p] - xi;
                        re[p] += xr;
                        im[p] += xi;
                    }
                }
            }
        }
    }
}
