/*
 * Bridges touch events to gesture callbacks: a view takes this as its OnTouchListener, every event
 * goes to a GestureDetector built with this object as its listener, and the detector calls back
 * whichever gesture methods a subclass overrides.
 */
package mirimex.snake.camera.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A touch listener that feeds a GestureDetector; subclasses override the gesture callbacks they
 * need (onSingleTapUp, ...).
 */
public class OnGestureTouchListener extends GestureDetector.SimpleOnGestureListener
        implements View.OnTouchListener {
    public static String TAG = OnGestureTouchListener.class.getSimpleName();

    private GestureDetector mGestureDetector;

    public OnGestureTouchListener(Context context) {
        mGestureDetector = new GestureDetector(context, this);
    }

    /**
     * Consumes the touch, so the view keeps getting the rest of the gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        return true;
    }
}
