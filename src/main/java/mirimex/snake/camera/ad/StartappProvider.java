/*
 * Adapts StartApp native ads to the AdProvider interface. The constructor initializes the SDK with
 * the app id from params, and loadAds asks for mRequestedAdsCount ads. On success the listener
 * converts the result in processLoadedAds; on failure it only notifies that loading ended. Each
 * converted AppAdResource goes into mAdList, and its key maps back to the native ad so impressions
 * and clicks reach the SDK for that exact ad. Loading, reporting and both callbacks are gated by
 * mIsSetup from the base class.
 */
package mirimex.snake.camera.ad;

import android.app.Activity;

import com.startapp.android.publish.ads.nativead.NativeAdDetails;
import com.startapp.android.publish.ads.nativead.NativeAdPreferences;
import com.startapp.android.publish.ads.nativead.StartAppNativeAd;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;
import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.ads.AppAdResource;
import com.privenex.tafad.ads.meta.AdDescriptionField;
import com.privenex.tafad.ads.meta.AdIconField;
import com.privenex.tafad.ads.meta.AdMeta;
import com.privenex.tafad.ads.meta.AdPackageField;
import com.privenex.tafad.ads.meta.AdRatingField;
import com.privenex.tafad.ads.meta.AdTitleField;
import com.privenex.tafad.providers.AdProvider;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StartappProvider extends AdProvider {


    public static String TAG = StartappProvider.class.getSimpleName();

    private StartAppNativeAd mStartAppNativeAd;
    /**
     * Null until a load succeeds, and reset to null by each new loadAds and by release;
     * areAdsLoaded reads it that way.
     */
    private Map<String, NativeAdDetails> mNativeAdList;


    private AdEventListener mNativeAdListener = new AdEventListener() {

            @Override
            public void onReceiveAd(Ad ad) {
                // Callbacks that arrive while mIsSetup is false are dropped, so no ads are
                // recorded or announced.
                if( mIsSetup ) {
                    // Native Ads
                    ArrayList<NativeAdDetails> adList = mStartAppNativeAd.getNativeAds();
                    processLoadedAds(adList);
                }
            }

            @Override
            public void onFailedToReceiveAd(Ad ad) {
                if( mIsSetup) {
                    LogHelper.log(TAG, "Error while loading Native Ad");
                    // Listeners are still notified so a waiting caller learns the attempt ended,
                    // but mNativeAdList stays null, so areAdsLoaded reports false.
                    notifyAdsLoaded();
                }
            }

    };


    public StartappProvider(Activity activity, String providerKey, Map<String, String> params){
        super(activity, providerKey,  params);

        try{
            StartAppSDK.init(activity, params.get(PARAM_APP_ID), false);
            mStartAppNativeAd = new StartAppNativeAd(mContext);
            // If init or construction throws, the exception is only logged and mStartAppNativeAd
            // can stay null; loadAds then fails inside its own try and reports the load as ended.
            mNativeAdList = null;
        }
        catch(Exception e){
            LogHelper.logx(e);
        }

    }



    @Override
    public void setup(){
        super.setup();
    }


    @Override
    public void release(){
        mNativeAdList = null;
        super.release();
    }


    @Override
    public boolean areAdsLoaded(){
        return mNativeAdList != null;
    }


    @Override
    public void loadAds(String placementKey){
        if( mIsSetup) {
            try{
                // Cleared first so areAdsLoaded is false while this request is in flight.
                mNativeAdList = null;
                NativeAdPreferences nativeAdsPrefs = new NativeAdPreferences();
                nativeAdsPrefs.setAdsNumber(mRequestedAdsCount);
                // Bitmaps are not fetched by the SDK here; processLoadedAds passes on only the
                // image URLs.
                nativeAdsPrefs.setAutoBitmapDownload(false);
                mStartAppNativeAd.loadAd(nativeAdsPrefs, mNativeAdListener);
            }
            catch(Exception e){
                LogHelper.logx(e);
                notifyAdsLoaded();
            }

        }
    }

    @Override
    public void notifyAdImpression(AdResource adRes){
        if( mIsSetup){
            try{
                // A null map, an unknown key or an SDK failure ends in the catch, which only logs,
                // so no impression is sent in those cases.
                NativeAdDetails nad = mNativeAdList.get(adRes.getKey());
                LogHelper.log(TAG, "notifyAdImpression nad  " + nad.getTitle());
                nad.sendImpression(mContext);
            }
            catch(Exception e){
                LogHelper.logx(e);
            }

        }
    }



    @Override
    public void notifyAdClick(AdResource adRes){
        if( mIsSetup){
            try{
                NativeAdDetails nad = mNativeAdList.get(adRes.getKey());

                LogHelper.log(TAG, "notifyAdClick nad  " + nad.getTitle());
                nad.sendClick(mContext);
            }
            catch(Exception e){
                LogHelper.logx(e);
            }
        }
    }

    @Override
    public boolean supportsAppAds(){
        return true;
    }






    @Override
    protected AdMeta createAdMeta() {
        AdMeta meta = new AdMeta();
        meta.addField(new AdTitleField());
        meta.addField(new AdDescriptionField());
        meta.addField(new AdIconField());
        meta.addField(new AdTitleField());
        meta.addField(new AdRatingField());
        meta.addField(new AdPackageField());

        return meta;
    }


    private void processLoadedAds(ArrayList<NativeAdDetails> nativeAds){
        // A fresh map and a cleared mAdList replace the results of any earlier load instead of
        // adding to them.
        mNativeAdList = new LinkedHashMap<String, NativeAdDetails>();
        mAdList.clear();

        try{
            LogHelper.log( "processLoadedAds Startapp  " + nativeAds.size());

            for (NativeAdDetails nativeAd : nativeAds) {
                AppAdResource appAdResource = new AppAdResource();


                appAdResource.setProviderKey(getKey());
                appAdResource.setTitle( nativeAd.getTitle());
                // The target URL and the package name both come from the native ad's package, with
                // the URL built by createUrlFromPackage.
                appAdResource.setTargetUrl(createUrlFromPackage(nativeAd.getPackacgeName()));
                appAdResource.setDescription("");
                appAdResource.setCallToAction("");
                appAdResource.setIconUrl( nativeAd.getImageUrl());
                appAdResource.setImageUrl( nativeAd.getSecondaryImageUrl());
                appAdResource.setPackageName( nativeAd.getPackacgeName());
                appAdResource.setRating(nativeAd.getRating());

                // The key is set after the other fields because generateAdKey receives the
                // filled-in resource, and the same key indexes mNativeAdList.
                appAdResource.setKey(generateAdKey(appAdResource));
                mNativeAdList.put(appAdResource.getKey(), nativeAd);
                mAdList.add(appAdResource);
            }
        }
        catch (Exception e) {
            LogHelper.logx(e);
        }

        // Runs even after an exception, in which case the ads converted before the failure are
        // kept and announced.
        notifyAdsLoaded();
    }


}
