/*
 * Turns a horizontal SeekBar on its side by swapping width and height in measuring and sizing,
 * then rotating the canvas before the stock drawing runs. Touches are turned into progress here
 * from the y position.
 */
package com.privenex.taflib.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn vertically: the minimum at the bottom, the maximum at the top.
 */
public class CustomVerticalSeekBar extends SeekBar {

    public CustomVerticalSeekBar(Context context) {
        super(context);
    }

    public CustomVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass gets the size with width and height swapped, so it lays its track out
        // along this view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas c) {
        c.rotate(-90);
        // Rotating by -90 degrees moves the drawing above the view; shifting by the height brings
        // it back into the view, so the start of the track sits at the bottom.
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Falls through on purpose so that a tap also sets the progress; the parent is
                // kept from intercepting the drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int h = getHeight() - getPaddingTop() - getPaddingBottom();
                float y = event.getY() - getPaddingTop();
                // The top of the track is the maximum. With a 200 px track, max 100 and y 50,
                // progress is 100 - 25 = 75. A zero-height track gives 0.
                setProgressAndMoveThumb(h > 0 ? getMax() - Math.round(getMax() * y / h) : 0);
                break;
        }
        return true;
    }

    /**
     * Sets the progress (SeekBar then calls the listener's onProgressChanged) and redraws the
     * rotated thumb.
     */
    public synchronized void setProgressAndMoveThumb(int progress) {
        setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
