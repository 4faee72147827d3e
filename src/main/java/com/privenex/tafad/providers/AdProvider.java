/*
 * Base class for one ad source. It holds the provider key, priority, loaded ads, allowed
 * categories and listeners, and it owns a background HandlerThread. setup creates a main-looper
 * handler and starts the thread; release stops the thread and clears listeners, and a later setup
 * starts a new thread. notifyAdsLoaded posts the listener callbacks onto that thread, so listeners
 * do not run on the UI thread. createAdMeta is called from the constructor, so an override runs
 * before any subclass constructor body.
 */
package com.privenex.tafad.providers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.privenex.tafad.TafadUtil;
import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.ads.meta.AdMeta;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdProvider  {
    public static String TAG = AdProvider.class.getSimpleName();

    /**
     * Default of 10; setRequestedAdsCount replaces it.
     */
    protected int mRequestedAdsCount = 10;


    public static String PARAM_APP_ID = "appId";

    protected HandlerThread mBackgroundThread;
    protected Handler mBackgroundHandler;

    protected  Handler mUiHandler;

    protected boolean mIsSetup;
    protected boolean mTestEnabled;
    protected String mKey;
    protected WeakArrayList<AdProviderListener> mListeners;
    protected WeakReference<Activity> mActivityPtr;
    protected  int mPriority;

    protected List<AdResource>  mAdList;
    protected boolean mAdsLoaded;

    protected List<String> mAllowedCategories;

    protected Context mContext;
    protected AdMeta mAdMeta;

    public interface AdProviderListener{
        void onAdsLoaded(AdProvider provider);
    }

    /**
     * The activity is held weakly and only its application context is kept strongly.
     */
    public AdProvider(Activity activity, String providerKey, Map<String, String> adArgs){
        mActivityPtr = new WeakReference<>(activity);
        mContext = activity.getApplicationContext();
        mKey = providerKey;
        init();
    }

    private void init(){
        mListeners = new WeakArrayList<>();
        mAdList = new ArrayList<>();
        mAllowedCategories = new ArrayList<>();
        mIsSetup = false;
        mTestEnabled = false;
        mAdsLoaded = false;

        // Overridable hook called during construction; subclass fields are not yet initialised
        // when it runs.
        mAdMeta = createAdMeta();
    }

    /**
     * Must run before notifyAdsLoaded, which returns early without it and would otherwise find
     * mBackgroundHandler null.
     */
    public void setup() {
        mUiHandler = new Handler(Looper.getMainLooper());
        startBackgroundThread();
        mIsSetup = true;
    }

    /**
     * Listeners are dropped, so after a new setup they must be added again.
     */
    public void release() {
        mListeners.clear();
        stopBackgroundThread();
        mIsSetup = false;
        mTestEnabled = false;
    }

    public boolean isSetup(){
        return mIsSetup;
    }

    public void setRequestedAdsCount(int count){
        mRequestedAdsCount = count;
    }

    public void enableTest(boolean enable){
        mTestEnabled = enable;
    }

    public AdMeta getAdMeta() {
        return mAdMeta;
    }

    public void setKey(String key){
        mKey = key;
    }
    public String getKey(){
        return mKey;
    }

    public void setPriority(int priority){
        mPriority = priority;
    }

    public int getPriority(){
        return mPriority;
    }


    public void loadAds(String param) {


    }

    public void notifyAdClick(AdResource ad) {
        if(!mIsSetup)
            return;

    }

    public void notifyAdImpression(AdResource ad) {

    }



    public void addListener(AdProviderListener listener){
        mListeners.addUnique(listener);
    }

    public void removeListener(AdProviderListener listener){
        mListeners.remove(listener);
    }




    public boolean areAdsLoaded(){
        return mAdsLoaded;
    }


    /**
     * Returns the internal list itself, so changes made by callers affect this provider.
     */
    public List<AdResource> getAds(){
        return mAdList;
    }

    public boolean supportsAppAds(){
        return false;
    }

    protected AdMeta createAdMeta(){
        return new AdMeta();
    }

    /**
     * MD5 of a fixed prefix plus provider key, type and target URL, so the same ad from the same
     * provider always gets the same key.
     */
    protected String generateAdKey(AdResource ad) {
        return TafadUtil.md5("1" + ad.getProviderKey()
                + ad.getType() + ad.getTargetUrl());
    }


    /**
     * Appends the package name as the id query value of a store details link.
     */
    protected String createUrlFromPackage(String pack){
        return "http://play.google.com/store/apps/details?id=" + pack;
    }


    /**
     * Returns null once the activity has been garbage collected.
     */
    protected Activity getActivity() {
        return mActivityPtr.get();
    }


    protected void notifyAdsLoaded() {
        if(!mIsSetup )
            return;

        LogHelper.log(TAG, "notifyAdsLoaded");
        // Listeners are called on the background thread, not the caller's thread.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                for(AdProviderListener listener:mListeners){
                    listener.onAdsLoaded(AdProvider.this);
                }
            }
        });
    }



    private void startBackgroundThread() {
        // Stops an existing thread first, so each provider runs at most one background thread.
        if(mBackgroundThread != null){
            stopBackgroundThread();
        }
        mBackgroundThread = new HandlerThread("Module Thread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        // Returns early when no thread was started.
        if(mBackgroundHandler == null)
            return;

        // quitSafely, available from API 18, still runs messages already due before the looper
        // stops; quit drops every pending message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mBackgroundThread.quitSafely();
        } else {
            mBackgroundThread.quit();
        }
        try {
            // Waits for the thread to end. If interrupted, the fields stay set, so a later stop or
            // start acts on the same thread again.
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            LogHelper.logx(e);
        }
    }
}
