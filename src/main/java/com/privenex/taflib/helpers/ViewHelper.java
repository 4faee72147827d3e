/*
 * Static helpers that change views in place: mirroring a view tree for right-to-left locales,
 * setting backgrounds, margins, heights and layer type, and running one task after layout. Each
 * call works only on the view it is given and keeps no state.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public final class ViewHelper {
    private ViewHelper() {
    }

    /**
     * Lays the tree out right to left when the context's locale is RTL; does nothing otherwise.
     */
    public static void fixViewGroupRtl(Context context, View view) {
        if (TextUtils.getLayoutDirectionFromLocale(context.getResources().getConfiguration().locale)
                != View.LAYOUT_DIRECTION_RTL) return;
        applyRtl(view);
    }

    /**
     * Walks the tree depth first and sets RTL direction on every view, not just the root.
     */
    private static void applyRtl(View view) {
        view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            int vertical = tv.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            // Keeps the vertical bits and replaces any horizontal gravity with START, so
            // LEFT|CENTER_VERTICAL becomes START|CENTER_VERTICAL and now hugs the right edge;
            // centred text, including plain CENTER, is left alone.
            if ((tv.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.CENTER_HORIZONTAL)
                tv.setGravity(Gravity.START | vertical);
            tv.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) applyRtl(group.getChildAt(i));
        }
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void setBackground(Context context, View view, int drawableRes) {
        // Resolves the drawable against the context's theme, so theme attributes inside it take
        // that theme's values.
        view.setBackground(context.getResources().getDrawable(drawableRes, context.getTheme()));
    }

    public static void setBottomMargin(View view, int px) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Layout params without margins, or none at all before the view is added, make this a
        // no-op.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).bottomMargin = px;
            view.requestLayout();
        }
    }

    public static void enableSoftwareLayer(View view) {
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Runs the task once, after the next global layout.
     */
    public static void addOnGlobalLayoutTask(final View view, final Runnable task) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed before the task runs, so a layout that the task itself triggers does not
                // run it a second time.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                task.run();
            }
        });
    }

    public static void resizeViewHeight(View view, int px) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) return;
        lp.height = px;
        view.requestLayout();
    }
}
