/*
 * Thin wrappers over Android Log: messages at debug level, throwables at error level with their
 * stack trace, tagged "LogHelper" when no tag is given.
 */
package com.privenex.taflib.helpers;

import android.util.Log;

public final class LogHelper {
    public static String TAG = LogHelper.class.getSimpleName();

    private LogHelper() {
    }

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logx(Throwable e) {
        logx(TAG, e);
    }

    public static void logx(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }
}
