// Stand-in for the StartApp SDK (not served on Maven Central): native ad request options.
package com.startapp.android.publish.ads.nativead;

public class NativeAdPreferences {
    private int mAdsNumber = 1;
    private boolean mAutoBitmapDownload;

    public NativeAdPreferences setAdsNumber(int number) {
        mAdsNumber = number;
        return this;
    }

    public int getAdsNumber() {
        return mAdsNumber;
    }

    /**
     * This stub only stores the flag; the SDK downloads the ads' bitmaps.
     */
    public NativeAdPreferences setAutoBitmapDownload(boolean value) {
        mAutoBitmapDownload = value;
        return this;
    }
}
