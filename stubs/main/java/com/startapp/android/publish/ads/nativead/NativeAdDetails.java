// Stand-in for the StartApp SDK (not served on Maven Central): one native ad. Impressions and
// clicks sent to it are counted.
package com.startapp.android.publish.ads.nativead;

import android.content.Context;

public class NativeAdDetails {
    private String mTitle;
    private String mPackageName;
    private String mImageUrl;
    private String mSecondaryImageUrl;
    private float mRating;
    private int mImpressions;
    private int mClicks;

    public NativeAdDetails(String title, String packageName, String imageUrl, String secondaryImageUrl, float rating) {
        mTitle = title;
        mPackageName = packageName;
        mImageUrl = imageUrl;
        mSecondaryImageUrl = secondaryImageUrl;
        mRating = rating;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPackacgeName() {
        return mPackageName;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getSecondaryImageUrl() {
        return mSecondaryImageUrl;
    }

    public float getRating() {
        return mRating;
    }

    /**
     * This stub only counts the impression, whereas the StartApp SDK reports it. sendClick
     * likewise only counts and does not open the ad.
     */
    public synchronized void sendImpression(Context context) {
        mImpressions++;
    }

    public synchronized void sendClick(Context context) {
        mClicks++;
    }

    public synchronized int getImpressions() {
        return mImpressions;
    }

    public synchronized int getClicks() {
        return mClicks;
    }
}
