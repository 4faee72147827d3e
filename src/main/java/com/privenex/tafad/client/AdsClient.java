/*
 * Wraps an AdsManager for app code. setup(activity) creates the manager with an AdServer built
 * from the application context and the API key, then registers mAdManagerListener on it. When the
 * manager reports enabled providers, the injected factory turns each key into an AdProvider, which
 * gets its priority and is added to the manager; the client is then marked ready and its listeners
 * receive onClientReady. Ads-ready callbacks are passed straight through to the listeners. Methods
 * that touch mAdManager without a setup check need setup to have run first, and release undoes
 * setup and clears the listeners.
 */
package com.privenex.tafad.client;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.privenex.tafad.TafadUtil;
import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.ads.AdsManager;
import com.privenex.tafad.providers.AdProvider;
import com.privenex.tafad.server.AdServer;
import com.privenex.tafad.settings.AdProviderResource;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdsClient {
    public static String TAG = AdsClient.class.getSimpleName();
    private  AdsProviderFactory mAdProviderFactory;

    public interface Listener {
        void onClientReady();
        void onAdsReady(List<AdResource> ads);
    }

    /**
     * Registered on the manager in setup before mAdManager.setup(server) is called.
     */
    AdsManager.Listener mAdManagerListener = new AdsManager.Listener() {

        @Override
        public void onAdsReady(List<AdResource> ads) {

            // The approved list is only logged; listeners receive the ads argument, not this list.
            List<AdResource> list =  mAdManager.getApprovedAds();
            for(AdResource adResource:list){
                LogHelper.log(TAG, "approved ad  " + adResource.toString());
            }
            notifyAdsReady(ads);
        }

        @Override
        public void onEnabledProvidersReceived(List<AdProviderResource> providers) {
            LogHelper.log(TAG, "getEnabledProviders " +providers.size());

            Map<String, AdProvider> aliens = new HashMap<String, AdProvider>();
            for (AdProviderResource provider: providers) {
                // A key the factory cannot map returns null and is skipped, so the manager may end
                // up with fewer providers than were enabled.
                AdProvider remoteProvider = mAdProviderFactory.createAdProvider(provider.getKey());
                if(remoteProvider != null) {
                    remoteProvider.setPriority(provider.getPriority());
                    mAdManager.addAdProvider(remoteProvider);
                }
            }

            // Set only after the loop, so a listener reacting to onClientReady finds every created
            // provider already in the manager; it is set even when none were created.
            mIsReady = true;
           notifyClientReady();
        }

        @Override
        public void onError(int code) {
            LogHelper.log(TAG, "onError " + code);
        }

    };


    private Handler mUiHandler;
    AdsManager mAdManager;



    private boolean mIsReady;
    private boolean mIsSetup;
    private String mApiKey;

    private WeakReference<Activity> mActivityPtr;
    private Context mContext;

    protected WeakArrayList<Listener> mListeners;



    public AdsClient(Context context, String apiKey, AdsProviderFactory factory) {
        mContext = context;
        mApiKey = apiKey;
        mListeners = new WeakArrayList<>();
        mIsReady = false;
        mIsSetup = false;
        // Bound to the main looper; release clears all of its pending callbacks by passing a null
        // token.
        mUiHandler =  new Handler(Looper.getMainLooper());
        mAdProviderFactory = factory;
    }

    /**
     * The manager is created only here, so this must run before loadProviders, loadAds, requestAd
     * or requestAds.
     */
    public void setup(Activity activity) {
        mActivityPtr = new WeakReference<>(activity);
        mAdManager = new AdsManager(activity);


        Context appCtx = activity.getApplicationContext();

        AdServer server = new AdServer(appCtx, mApiKey);

        mAdManager.addListener(mAdManagerListener);
        mAdManager.setup(server);

        mIsSetup = true;
    }

    /**
     * Does nothing unless setup ran. mAdManager is released but not nulled, so manager() still
     * returns the released instance.
     */
    public void release() {
        if(!mIsSetup)
            return;

        mIsSetup = false;
        mActivityPtr = null;
        mUiHandler.removeCallbacksAndMessages(null);
        if(mAdManager != null)
            mAdManager.release();
        mListeners.clear();

        mIsReady = false;
    }


    public boolean isReady(){
        return  mIsReady ;
    }

    public boolean isOnline(){
        return TafadUtil.isOnline(mContext);
    }



    public boolean areAdsAvailable(){
        // Guards against calling the manager before setup has created it.
        if(!mIsSetup){
         return  false;
        }
        return mAdManager.areAdsAvailable();
    }


    public void notifyAdImpression(String adKey) {
        if(!mIsSetup){
            return;
        }

        // An unknown key returns null and nothing is reported; otherwise the report goes to the
        // provider whose key is stored on the ad.
        AdResource ad = mAdManager.findAd(adKey);
        if(ad != null)
            mAdManager.getProvider(ad.getProviderKey()).notifyAdImpression(ad);

    }

    public void notifyAdClick(String adKey) {
        if(!mIsSetup){
            return;
        }

        AdResource ad = mAdManager.findAd(adKey);
        if(ad != null)
            mAdManager.getProvider(ad.getProviderKey()).notifyAdClick(ad);
    }


    public AdsManager manager(){
       return mAdManager;
    }

    public boolean loadProviders() {
        // When offline the method returns false and nothing is requested. True only means the
        // request was handed to the manager.
        if (!TafadUtil.isOnline(mContext)) {
            LogHelper.log(TAG, "loadAds Not connected to Internet");
            return false;
        }
        mAdManager.loadProviders();
        return true;
    }

    public boolean loadAds(Map<String, String> params) {
        if (!TafadUtil.isOnline(mContext)) {
            LogHelper.log(TAG, "loadAds Not connected to Internet");
            return false;
        }
        mAdManager.loadAds(params);
        return true;
    }

    /**
     * No setup check, unlike the notify methods.
     */
    public AdResource requestAd() {
        return mAdManager.getNextAd();
    }


    public List<AdResource> requestAds(int count) {
        return mAdManager.getNextAds(count);
    }



    public void addListener(Listener listener){
        mListeners.addUnique(listener);
    }

    public void removeListener(Listener listener){
        mListeners.remove(listener);
    }


    protected void notifyClientReady() {
        LogHelper.log(TAG, "notifyClientReady");
        // Listeners run on the calling thread; nothing is posted to mUiHandler.
        for (Listener listener:mListeners){
            listener.onClientReady();
        }
    }

    protected void notifyAdsReady(List<AdResource> ads) {
        LogHelper.log(TAG, "notifyAdsReady");
        for (Listener listener:mListeners){
            listener.onAdsReady(ads);
        }
    }

}
