/*
 * Plays the camera's focus and shutter sounds in the style read from the settings on every call.
 * play picks either the system camera sounds or short tones and creates the player it needs on
 * first use, keeping it afterwards. release frees both players and resets the fields to null. Both
 * methods are synchronized, so a later play simply builds the players again.
 */
package mirimex.snake.camera.media;

import mirimex.snake.camera.App;
import mirimex.snake.camera.prefs.SoundStyleValues;

import android.media.AudioManager;
import android.media.MediaActionSound;
import android.media.ToneGenerator;

import com.privenex.taflib.helpers.LogHelper;

/**
 * The camera's feedback sounds in the style chosen in the settings: the system camera sounds
 * (STYLE_1) or tones (STYLE_2, STYLE_3). No audio files of its own.
 */
public class SoundClips {
    public static String TAG = SoundClips.class.getSimpleName();

    public enum SoundStyle {STYLE_1, STYLE_2, STYLE_3}

    public static final int FOCUS_COMPLETE = 0;
    /**
     * play tests only for FOCUS_COMPLETE, so the value 3 matters only in being different from 0.
     */
    public static final int SHUTTER_CLICK = 3;

    private static final int TONE_DURATION_MS = 120;

    private MediaActionSound mMediaActionSound;
    private ToneGenerator mToneGenerator;

    /**
     * Plays FOCUS_COMPLETE or SHUTTER_CLICK; any other value plays the shutter.
     */
    public synchronized void play(int action) {
        boolean focus = action == FOCUS_COMPLETE;
        try {
            switch (SoundStyleValues.unwrap(App.getSettings().getSoundStyle())) {
                case STYLE_2:
                    tone(focus ? ToneGenerator.TONE_PROP_BEEP : ToneGenerator.TONE_PROP_BEEP2);
                    break;
                case STYLE_3:
                    tone(focus ? ToneGenerator.TONE_PROP_PROMPT : ToneGenerator.TONE_PROP_ACK);
                    break;
                default:
                    // Both sounds are loaded once, when the player is built, so later plays need
                    // no load.
                    if (mMediaActionSound == null) {
                        mMediaActionSound = new MediaActionSound();
                        mMediaActionSound.load(MediaActionSound.FOCUS_COMPLETE);
                        mMediaActionSound.load(MediaActionSound.SHUTTER_CLICK);
                    }
                    mMediaActionSound.play(focus ? MediaActionSound.FOCUS_COMPLETE : MediaActionSound.SHUTTER_CLICK);
            }
        } catch (Exception e) {
            // A failure is logged and not passed on to the caller.
            LogHelper.logx(e);
        }
    }

    private void tone(int toneType) {
        // Created at full volume on the system stream the first time a tone is needed; each tone
        // then stops by itself after TONE_DURATION_MS.
        if (mToneGenerator == null)
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
        mToneGenerator.startTone(toneType, TONE_DURATION_MS);
    }

    public synchronized void release() {
        if (mMediaActionSound != null) mMediaActionSound.release();
        if (mToneGenerator != null) mToneGenerator.release();
        mMediaActionSound = null;
        mToneGenerator = null;
    }
}
