/*
 * Draws a blurred, colored rectangle behind a bitmap to produce a drop shadow on a new, padded
 * ARGB bitmap.
 */
package com.privenex.taflib.helpers;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class GraphicsHelper {
    private GraphicsHelper() {
    }

    /**
     * Returns a new bitmap, larger by size on each side, with a blurred shadow of color behind src
     * (offset dx, dy).
     */
    public static Bitmap addShadow(Bitmap src, int size, int dx, int dy, int color) {
        // Example: a 100x50 source with size 10 gives a 120x70 result, with the source drawn at
        // (10, 10).
        Bitmap out = Bitmap.createBitmap(src.getWidth() + 2 * size, src.getHeight() + 2 * size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(color);
        // The blur radius equals the padding; BlurMaskFilter needs a positive radius, so size 0
        // draws a hard-edged rectangle.
        if (size > 0) shadowPaint.setMaskFilter(new BlurMaskFilter(size, BlurMaskFilter.Blur.NORMAL));
        canvas.drawRect(size + dx, size + dy, size + dx + src.getWidth(), size + dy + src.getHeight(), shadowPaint);
        canvas.drawBitmap(src, size, size, null);
        return out;
    }
}
