// Stand-in for the StartApp SDK (not served on Maven Central): loads native ads from ADS, the list
// the run sets (empty by default, which answers onFailedToReceiveAd).
package com.startapp.android.publish.ads.nativead;

import android.content.Context;

import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StartAppNativeAd extends Ad {
    /**
     * The native ads every load answers with, as the run sets them.
     */
    public static final List<NativeAdDetails> ADS = new CopyOnWriteArrayList<>();

    private ArrayList<NativeAdDetails> mNativeAds = new ArrayList<>();

    public StartAppNativeAd(Context context) {
    }

    /**
     * Answers at once, with up to prefs' number of ads.
     */
    public boolean loadAd(NativeAdPreferences prefs, AdEventListener listener) {
        // This stub answers synchronously before returning, whereas the StartApp SDK loads over
        // the network and calls the listener later.
        List<NativeAdDetails> ads = new ArrayList<>(ADS);
        mNativeAds = new ArrayList<>(ads.subList(0, Math.min(ads.size(), prefs.getAdsNumber())));
        if (mNativeAds.isEmpty()) {
            listener.onFailedToReceiveAd(this);
            return false;
        }
        listener.onReceiveAd(this);
        return true;
    }

    public ArrayList<NativeAdDetails> getNativeAds() {
        return mNativeAds;
    }
}
