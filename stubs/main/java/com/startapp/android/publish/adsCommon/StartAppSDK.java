// Stand-in for the StartApp SDK (not served on Maven Central): only the members the app calls.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {
    /**
     * This stub does nothing, unlike the SDK, which initializes itself here.
     */
    public static void init(Context context, String appId, boolean returnAdsEnabled) {
    }
}
