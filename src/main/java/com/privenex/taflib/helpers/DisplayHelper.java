/*
 * Converts the default display's rotation constant into degrees using the window service.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

public final class DisplayHelper {
    private DisplayHelper() {
    }

    /**
     * The display rotation in degrees: 0, 90, 180 or 270.
     */
    public static int getRelativeScreenOrientationAngle(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The rotation is relative to the display's natural orientation, not to a fixed physical
        // posture.
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            // ROTATION_0 and any unlisted value map to 0.
            default: return 0;
        }
    }
}
