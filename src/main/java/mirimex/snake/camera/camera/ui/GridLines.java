/*
 * Splits the view into thirds with two vertical and two horizontal lines. The positions are
 * recomputed from the current size on every draw.
 */
package mirimex.snake.camera.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Rule-of-thirds grid over the preview.
 */
public class GridLines extends View {
    public static String TAG = GridLines.class.getSimpleName();

    private final Paint mPaint = new Paint();

    public GridLines(Context context) {
        this(context, null);
    }

    public GridLines(Context context, AttributeSet attrs) {
        super(context, attrs);
        // White with 0x99 alpha, about 60 percent opaque, so the preview stays visible through the
        // lines.
        mPaint.setColor(0x99FFFFFF);
        // One dp wide but never under 1 px, so on a screen with density 0.75 the lines stay 1 px
        // wide.
        mPaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        for (int i = 1; i < 3; i++) {
            // For a 900 px wide view, i = 1 and i = 2 place the vertical lines at x 300 and x 600.
            canvas.drawLine(w * i / 3, 0, w * i / 3, h, mPaint);
            canvas.drawLine(0, h * i / 3, w, h * i / 3, mPaint);
        }
    }
}
