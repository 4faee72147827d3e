/*
 * Shows short or long toasts by posting them to the main thread's looper.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts, posted to the main looper because callers run on background threads.
 */
public final class MsgHelper {
    private MsgHelper() {
    }

    public static void toastShort(Context context, String msg) {
        toast(context, msg, Toast.LENGTH_SHORT);
    }

    public static void toastLong(Context context, String msg) {
        toast(context, msg, Toast.LENGTH_LONG);
    }

    private static void toast(Context context, final String msg, final int duration) {
        // Using the application context keeps the posted runnable from holding an activity.
        final Context app = context.getApplicationContext();
        // The toast is always posted, even from the main thread, so it appears after the current
        // message finishes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, msg, duration).show();
            }
        });
    }
}
