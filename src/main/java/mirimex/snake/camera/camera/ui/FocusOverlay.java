/*
 * Draws one focus circle at the last position it was given, colored by the latest focus event. The
 * FocusUI callbacks only write the volatile state and position and then call postInvalidate, which
 * can be called off the UI thread. onDraw later reads those values on the UI thread. clearFocus
 * returns the view to NONE, which draws nothing.
 */
package mirimex.snake.camera.camera.ui;

import mirimex.snake.camera.camera.FocusOverlayManager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the focus ring of FocusOverlayManager: white while focusing, green once focused, red when
 * focusing failed. The manager calls it from any thread, so it only stores and redraws.
 */
public class FocusOverlay extends View implements FocusOverlayManager.FocusUI {
    public static String TAG = FocusOverlay.class.getSimpleName();

    private static final int NONE = 0, FOCUSING = 1, SUCCESS = 2, FAIL = 3;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile int mState = NONE;
    /**
     * Position in this view's pixel coordinates, because onDraw passes it straight to drawCircle.
     */
    private volatile int mX, mY;

    public FocusOverlay(Context context) {
        this(context, null);
    }

    public FocusOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 2 dp wide, so on a screen with density 3 the ring is 6 px wide.
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    @Override
    public void clearFocus() {
        setState(NONE);
    }

    @Override
    public void setFocusPosition(int x, int y) {
        mX = x;
        mY = y;
        postInvalidate();
    }

    @Override
    public void onFocusStarted() {
        setState(FOCUSING);
    }

    @Override
    public void onFocusSucceeded() {
        setState(SUCCESS);
    }

    @Override
    public void onFocusFailed() {
        setState(FAIL);
    }

    private void setState(int state) {
        mState = state;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The state is copied once, so the early return and the color choice see the same value
        // even if a callback changes it during the draw.
        int state = mState;
        if (state == NONE) return;
        mPaint.setColor(state == SUCCESS ? Color.GREEN : state == FAIL ? Color.RED : Color.WHITE);
        // The radius is a tenth of the shorter side, so a 1080 by 1920 view gets a 108 px ring.
        // Any state other than SUCCESS or FAIL, which here means FOCUSING, is drawn white.
        canvas.drawCircle(mX, mY, Math.min(getWidth(), getHeight()) / 10f, mPaint);
    }
}
