/*
 * Reads the device language and switches the app's locale for the default Locale and the given
 * context's resources.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public final class AppHelper {
    private AppHelper() {
    }

    /**
     * The system language (not Locale.getDefault(), which setLocale changes).
     */
    public static String getLanguage() {
        Locale locale = Resources.getSystem().getConfiguration().locale;
        // Falls back to "en" when the system configuration carries no locale.
        return locale != null ? locale.getLanguage() : "en";
    }

    public static void setLocale(Context context, String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        // Example: after setLocale(context, "de") on a French device, getLanguage still returns
        // "fr".
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
