/*
 * A ViewPager whose swiping can be switched off through togglePaging; while disabled it neither
 * handles nor intercepts touches, so they go to the child views.
 */
package mirimex.snake.camera.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.privenex.taflib.helpers.LogHelper;

public class CustomViewPager extends ViewPager {
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean enabled = true;

    @Override
    public boolean onTouchEvent(MotionEvent ev){
        return enabled ? super.onTouchEvent(ev) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
        // Exceptions from the base intercept logic are logged and reported as not intercepting.
        try {
            return  enabled ? super.onInterceptTouchEvent(ev) : false;
        }catch (Exception e){
           LogHelper.logx(e);
        }
        return false;
    }

    public void togglePaging(boolean enable){
        enabled = enable;
    }
}
