/*
 * Gives the tafad tests a provider whose ads are built in the constructor and whose loads report
 * them straight away. Impressions and clicks are kept in lists the tests can inspect instead of
 * being sent anywhere.
 */
package com.privenex.tafad;

import android.app.Activity;

import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.ads.AppAdResource;
import com.privenex.tafad.providers.AdProvider;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A provider whose loads answer with its prepared ads; it records impressions and clicks. */
class TestAdProvider extends AdProvider {
    /**
     * Copy-on-write lists can be iterated while new entries are added.
     */
    final List<AdResource> impressions = new CopyOnWriteArrayList<>();
    final List<AdResource> clicks = new CopyOnWriteArrayList<>();

    TestAdProvider(Activity activity, String key, int priority, int count) {
        super(activity, key, new HashMap<String, String>());
        setPriority(priority);
        // Fills mAdList directly, so getAds returns these count ads in creation order; AdsPoolTest
        // relies on that order when it indexes them.
        for (int i = 0; i < count; i++) {
            AppAdResource ad = new AppAdResource();
            ad.setProviderKey(key);
            ad.setTitle(key + i);
            ad.setTargetUrl(createUrlFromPackage("app." + key + i));
            // The key is generated last, after the provider key, title and target URL are set on
            // the ad.
            ad.setKey(generateAdKey(ad));
            mAdList.add(ad);
        }
    }

    @Override
    public void loadAds(String param) {
        // The parameter is ignored: the prepared list is reported as loaded at once.
        notifyAdsLoaded();
    }

    @Override
    public void notifyAdImpression(AdResource ad) {
        impressions.add(ad);
    }

    @Override
    public void notifyAdClick(AdResource ad) {
        clicks.add(ad);
    }
}
