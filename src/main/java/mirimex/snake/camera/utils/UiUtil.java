/*
 * Collects view helpers: rotations that keep controls upright as the device turns, icons with
 * shadows drawn through GraphicsHelper, and the navigation bar height to inset content by.
 */
package mirimex.snake.camera.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;

import com.privenex.taflib.helpers.GraphicsHelper;

public class UiUtil {
    public static String TAG = UiUtil.class.getSimpleName();

    private static final int ROTATION_DURATION_MS = 300;
    private static final int SHADOW_COLOR = 0x99000000;

    /**
     * The rotation that keeps a view upright on a screen rotated by screenAngle while the device
     * is held at deviceOrientation (clockwise degrees, as OrientationManager reports them).
     */
    private static int getUprightRotation(int screenAngle, int deviceOrientation) {
        // E.g. screen 90 with device 90 gives 180, and screen 0 with device 270 gives 90; the
        // outer % 360 turns 360 into 0.
        return (360 - (screenAngle + deviceOrientation) % 360) % 360;
    }

    public static void rotateView(View view, int screenAngle, int deviceOrientation) {
        // Cancelling first stops a running animation from overwriting the new rotation.
        view.animate().cancel();
        view.setRotation(getUprightRotation(screenAngle, deviceOrientation));
    }

    /**
     * Animates to the upright rotation the short way round.
     */
    public static void animateViewRotation(View view, int screenAngle, int deviceOrientation) {
        view.animate().cancel();
        // Reducing the current rotation below a full turn keeps the value from growing over
        // repeated animations.
        float from = view.getRotation() % 360;
        view.setRotation(from);
        // Maps the difference into [-180, 180): going from 350 to 10 gives (-340 + 540) % 360 -
        // 180 = 20, so the view turns 20 degrees to 370 rather than 340 degrees back.
        float delta = ((getUprightRotation(screenAngle, deviceOrientation) - from) % 360 + 540) % 360 - 180;
        view.animate().rotation(from + delta).setDuration(ROTATION_DURATION_MS).start();
    }

    /**
     * The drawable resource (a bitmap) with a soft dark shadow around it, so icons stay readable
     * over the preview.
     */
    public static Drawable addShadow(Context context, int drawableRes) {
        Bitmap src = BitmapFactory.decodeResource(context.getResources(), drawableRes);
        float density = context.getResources().getDisplayMetrics().density;
        // 2 dp in pixels, never below 1; a density of 1.5 gives 3.
        int size = Math.max(1, Math.round(2 * density));
        Bitmap out = GraphicsHelper.addShadow(src, size, 0, Math.round(density), SHADOW_COLOR);
        return new BitmapDrawable(context.getResources(), out);
    }

    /**
     * Height of the navigation bar the activity's content is laid out under (translucent
     * navigation or a layout that hides it), else 0.
     */
    public static int getNavbarInset(Activity activity, View view) {
        boolean underNavbar = (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0
                || (view.getRootView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0;
        if (!underNavbar) return 0;
        // The platform dimen is looked up by name; an id of 0 means it doesn't exist, and no inset
        // is returned.
        int id = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
