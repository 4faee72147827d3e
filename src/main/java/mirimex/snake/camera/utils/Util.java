/*
 * Holds static helpers that keep no state: pruning two paired lists together, reading the display
 * size through the application context, full window brightness, and opening a video with a gallery
 * fallback.
 */
package mirimex.snake.camera.utils;

import mirimex.snake.camera.App;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.LogHelper;

import java.util.Iterator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class Util {
    public static String TAG = Util.class.getSimpleName();

    /**
     * Removes, in place, each value of 'removeList' found in 'result' and the item of 'src' at the
     * same index, so the two lists stay paired.
     */
    public static void RemoveItemsByValue(List<String> src, List<String> removeList, List<String> result) {

        Iterator<String> iter = removeList.iterator();
        while(iter.hasNext()) {
            String item = iter.next();
            if(result.contains(item)){
                // The index is taken from removeList before iter.remove, so it points at the
                // item's current position and src loses the entry at the same place.
                src.remove(removeList.indexOf(item));
                iter.remove();
            }
        }
    }



    /**
     * Uses the application context, so no Activity is needed; the size is in pixels for the
     * display's current rotation.
     */
    public static Size getDisplaySize() {

        Point size = new Point();
        WindowManager windowManager =
                (WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE);
        // getSize swaps width and height when the display rotates.
        windowManager.getDefaultDisplay().getSize(size);
        return new Size(size.x, size.y);
    }

    /**
     * Full screen brightness for this activity's window while it is shown; a null activity (a
     * fragment already detached) is ignored.
     */
    public static void boostBrightness(Activity activity) {
        if (activity == null) return;
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Applies only to this window and ends when the window closes; the system brightness
        // setting is left alone.
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        // Changing the params takes effect only through setAttributes.
        window.setAttributes(params);
    }

    /**
     * Opens the video in the default player; falls back to the gallery and returns false when
     * none can be started.
     */
    public static boolean openVideoUri(Activity activity, Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/*");
            // Lets the chosen player read a content uri it has no access to on its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            LogHelper.logx(e);
            IntentHelper.openGallery(activity);
            return false;
        }
    }
}
