/*
 * Checks how AdsPool orders ads: providers are registered with addProvider, their ads go in
 * through addAd, sortAds draws them into getSortedAds by provider priority, and reset empties that
 * result. Each test builds TestAdProvider instances on a Robolectric activity, so every ad already
 * carries its provider's key, which is how the sorted list is traced back to a provider.
 */
package com.privenex.tafad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.ads.AdsPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdsPoolTest {

    @Test
    public void sortWeightsProvidersByPriority() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        TestAdProvider high = new TestAdProvider(activity, "high", 3, 100);
        TestAdProvider low = new TestAdProvider(activity, "low", 1, 100);
        AdsPool pool = new AdsPool();
        pool.addProvider(high);
        pool.addProvider(low);
        // Alternates between the providers so insertion order gives neither one a lead; 100 rounds
        // add 200 ads.
        for (int i = 0; i < 100; i++) {
            pool.addAd(high.getAds().get(i));
            pool.addAd(low.getAds().get(i));
        }

        pool.sortAds();
        List<AdResource> sorted = pool.getSortedAds();
        assertEquals(200, sorted.size());
        int highFirst = 0;
        // Only the first half is counted, since the full list always holds all 100 of each
        // provider; the 60 to 90 band gives the weighted draw room to vary from run to run.
        for (AdResource ad : sorted.subList(0, 100)) {
            if (ad.getProviderKey().equals("high")) highFirst++;
        }
        // 3:1 weighting: about 75 of the first 100.
        assertTrue("high " + highFirst, highFirst >= 60 && highFirst <= 90);
    }

    @Test
    public void sortingAgainOrAfterResetStartsAfresh() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        TestAdProvider one = new TestAdProvider(activity, "one", 1, 2);
        // Priority 0 with a single ad, for the zero-share case below.
        TestAdProvider none = new TestAdProvider(activity, "none", 0, 1);
        AdsPool pool = new AdsPool();
        pool.addProvider(one);
        pool.addProvider(none);
        pool.addAd(one.getAds().get(0));
        pool.addAd(one.getAds().get(1));
        // A share of 0: this ad is never drawn, and the sort still ends.
        pool.addAd(none.getAds().get(0));

        pool.sortAds();
        // A second sort must give the same two ads, not four, so each sort rebuilds the list
        // instead of appending to it.
        pool.sortAds();
        assertEquals(2, pool.getSortedAds().size());
        // Compared as sets because the drawn order is not fixed; only the two ads of "one" may
        // remain.
        assertEquals(new HashSet<>(one.getAds()), new HashSet<>(pool.getSortedAds()));
        pool.reset();
        assertEquals(0, pool.getSortedAds().size());
    }
}
