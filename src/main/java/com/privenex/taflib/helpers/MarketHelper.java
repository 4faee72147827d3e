/*
 * Opens an app's store listing, first through the market scheme and then through the web URL.
 */
package com.privenex.taflib.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class MarketHelper {
    private MarketHelper() {
    }

    /**
     * Opens the store page of pkg, in the web store when no market app is there.
     */
    public static void showProductPage(Context context, String pkg) {
        try {
            start(context, "market://details?id=" + pkg);
        } catch (ActivityNotFoundException e) {
            // If no activity handles the web URL either, this second start throws to the caller.
            start(context, "https://play.google.com/store/apps/details?id=" + pkg);
        }
    }

    private static void start(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // The new-task flag lets any context, not only an activity, start the listing.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
