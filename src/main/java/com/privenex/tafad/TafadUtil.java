/*
 * Static helpers for the ad library: an MD5 hex digest of text, and a check for an active,
 * connected network through the system connectivity service.
 */
package com.privenex.tafad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.privenex.taflib.helpers.LogHelper;

import java.security.MessageDigest;

public final class TafadUtil {
    public static String TAG = TafadUtil.class.getSimpleName();

    private TafadUtil() {
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes.
     */
    public static String md5(String text) {
        try {
            // Encodes as UTF-8 before hashing, so the same text gives the same 32-character digest
            // on every device; a null text throws here and ends in the empty result below.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            LogHelper.logx(e);
            return "";
        }
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both read as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
