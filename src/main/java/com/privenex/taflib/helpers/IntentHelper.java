/*
 * Starts activities for viewing an image and opening the gallery app, and finds which package
 * handles an intent by default.
 */
package com.privenex.taflib.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

public final class IntentHelper {
    public static String TAG = IntentHelper.class.getSimpleName();

    private IntentHelper() {
    }

    public static void openImageUri(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        // Grants the viewer temporary read access, needed when uri is a content URI owned by this
        // app.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /**
     * Opens the default gallery app.
     */
    public static void openGallery(Context context) {
        Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_GALLERY);
        // Starting an activity from a non-activity context requires a new task.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // A device without a gallery app ends here with a log entry instead of a crash.
            LogHelper.logx(TAG, e);
        }
    }

    /**
     * The package of the default handler of intent, or null when there is none (or only the
     * chooser).
     */
    public static String getIntentDefaultApp(Context context, Intent intent) {
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null) return null;
        String pkg = info.activityInfo.packageName;
        // The platform's chooser lives in the "android" package, which is why that result counts
        // as no default.
        return "android".equals(pkg) ? null : pkg;
    }
}
