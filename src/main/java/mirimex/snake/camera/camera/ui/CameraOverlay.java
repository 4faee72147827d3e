/*
 * Shows a large centered countdown over the camera preview and runs a callback when the count
 * ends. A Handler on the main looper drives the count: each run of mTick shows mRemaining and
 * posts itself again one second later, until the count reaches zero. mTick also marks that a
 * countdown is running, which release uses to cancel the pending post. startShotCountdown always
 * calls release first, so only one countdown runs at a time.
 */
package mirimex.snake.camera.camera.ui;

import mirimex.snake.camera.AppController;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Top layer of the camera viewport: it takes the preview touches and shows the shot countdown.
 */
public class CameraOverlay extends FrameLayout {
    public static String TAG = CameraOverlay.class.getSimpleName();

    /**
     * Bound to the main looper, so every delayed tick updates the TextView on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TextView mCountdownView;
    private Runnable mTick;
    /**
     * The next number to show, decremented right after it is displayed.
     */
    private int mRemaining;

    public CameraOverlay(Context context) {
        this(context, null);
    }

    public CameraOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCountdownView = new TextView(context);
        mCountdownView.setTextColor(Color.WHITE);
        mCountdownView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 96);
        mCountdownView.setShadowLayer(8, 0, 0, Color.BLACK);
        mCountdownView.setVisibility(GONE);
        addView(mCountdownView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Shows seconds, seconds - 1 .. 1, one a second, then hides the count and runs onDone.
     * Called on the UI thread.
     */
    public void startShotCountdown(AppController appController, int seconds, final Runnable onDone) {
        // Cancels any earlier countdown first, so two chains of ticks never write to the same
        // view.
        release();
        mRemaining = seconds;
        mTick = new Runnable() {
            @Override
            public void run() {
                // With seconds set to 0 or less, the first synchronous run already lands here, so
                // onDone runs at once and no number is shown.
                if (mRemaining <= 0) {
                    // Cleared before onDone runs, so release no longer sees a countdown in
                    // progress.
                    mTick = null;
                    mCountdownView.setVisibility(GONE);
                    onDone.run();
                    return;
                }
                // The post-decrement shows the current value. With seconds 3 the view shows 3, 2
                // and 1, and the fourth tick, one second after 1, finds 0 and finishes.
                mCountdownView.setText(String.valueOf(mRemaining--));
                mCountdownView.setVisibility(VISIBLE);
                mHandler.postDelayed(this, 1000);
            }
        };
        mTick.run();
    }

    /**
     * Cancels a running countdown; its runnable is not run.
     */
    public void release() {
        if (mTick != null) {
            mHandler.removeCallbacks(mTick);
            mTick = null;
        }
        mCountdownView.setVisibility(GONE);
    }
}
