/*
 * Coordinates ad loading across the registered AdProvider instances. loadProviders reports which
 * providers are enabled, from cached settings or a server fetch; loadAds asks each provider for
 * ads; and the provider listener collects results until every provider has reported. The collected
 * ads then go through approval with Repo and the AdServer, and approved ads are added to an
 * AdsPool, shuffled by provider weight and announced to listeners. setup must run first: it starts
 * the background thread on which every listener notification is posted, and sets the flag that
 * every callback checks, so results arriving after release are dropped. The thread and handler
 * fields are static, so all instances share one background thread.
 */
package com.privenex.tafad.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.privenex.tafad.providers.AdProvider;
import com.privenex.tafad.server.AdServer;
import com.privenex.tafad.server.SettingsRessource;
import com.privenex.tafad.settings.AdProviderResource;
import com.privenex.tafad.settings.SettingsManager;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdsManager {

    protected static HandlerThread mBackgroundThread;
    protected static Handler mBackgroundHandler;

    protected static Handler mUiHandler;


    /**
     * Every method here is called from the background thread, not the main thread.
     */
    public interface Listener {
        public void onEnabledProvidersReceived(List<AdProviderResource> providers);
        public void onAdsReady(List<AdResource> ads);
        public void onError(int code);
    }

    public static String TAG = AdsManager.class.getSimpleName();

    public static int ERROR_PROVIDERS_LOADING_FAILED = 1;
    public static int ERROR_ADS_VALIDATION_FAILED = 2;

    static int STATE_IDLE = 0;
    static int STATE_READY = 1;
    static int STATE_LOADING_PROVIDERS = 2;
    static int STATE_LOADING_ADS = 3;
    static int STATE_VALIDATING_ADS = 4;


    /**
     * Held weakly so the manager does not keep the Activity alive; the constructor takes the
     * application context for longer-lived use.
     */
    protected WeakReference<Activity> mActivityPtr;
    protected WeakArrayList<Listener> mListeners;
    private Context mContext;


    private Map<String, AdProvider> mAdProviders;
    /**
     * Each provider's latest ads by provider key; its size compared with mAdProviders tells when
     * every provider has reported.
     */
    private Map<String, List<AdResource>> mGroupedLoadedAds;
    private List<AdResource> mLoadedAds;

    private AdsPool mAdsPool;

    private SettingsManager mSettingsManager;

    private Repo mRepo;

   private  AdServer mAdServer;

   private AtomicBoolean mIsSetup;

   private int mState;

    /**
     * Only builds empty collections; no thread or server exists until setup runs.
     */
    public AdsManager(Activity activity) {
        mActivityPtr = new WeakReference<Activity>(activity);
        mContext = activity.getApplicationContext();
        mListeners = new WeakArrayList<Listener>();
        mAdProviders = new ConcurrentHashMap<String, AdProvider>();
        mGroupedLoadedAds = new ConcurrentHashMap<String, List<AdResource>>();
        mLoadedAds = new CopyOnWriteArrayList<AdResource>();
        mAdsPool = new AdsPool();
        mSettingsManager = new SettingsManager(mContext);
        mRepo = new Repo(mContext);
        mIsSetup = new AtomicBoolean(false);
        mState = STATE_IDLE;

    }

    /**
     * Registers the provider with both this manager and the pool, sets it up if needed, then
     * subscribes to its load results. A provider whose key is already present replaces the earlier
     * map entry.
     */
    public void addAdProvider(AdProvider provider){
        mAdProviders.put(provider.getKey(), provider);
        mAdsPool.addProvider(provider);
        if(!provider.isSetup())
            provider.setup();

        provider.addListener(mAdProviderListener);
    }

    /**
     * Reverses addAdProvider. The loaded ads are removed from the flat list before the group entry
     * is dropped, because getLoadedAds(key) reads that entry to find them.
     */
    public void removeAdProvider(AdProvider provider){
        provider.removeListener(mAdProviderListener);
        mAdProviders.remove(provider.getKey());
        mLoadedAds.removeAll(getLoadedAds(provider.getKey()));
        mGroupedLoadedAds.remove(provider.getKey());
        mAdsPool.removeProvider(provider);
    }

    /**
     * Synchronizes on mIsSetup, as release does, so the two never interleave. The thread and
     * main-thread handler are created before the server setup. If mAdServer.setup throws, the
     * error is logged, mAdServer stays assigned and mIsSetup stays false, so later callbacks and
     * notifications are dropped.
     */
    public void setup(AdServer adServer){
        synchronized (mIsSetup) {
            startBackgroundThread();
            mUiHandler = new Handler(Looper.getMainLooper());
            try {
                mAdServer = adServer;
                mAdServer.setup();
                mState = STATE_READY;
                mIsSetup.set(true);
            } catch (Exception e) {
                LogHelper.logx(e);
            }
        }



    }

    /**
     * The flag is cleared first, so server and provider callbacks that arrive during teardown
     * return early. Listeners are cleared next, so runnables that were already posted find no one
     * to call.
     */
    public void release(){
        synchronized (mIsSetup) {
            mIsSetup.set(false);
            mState = STATE_IDLE;
            try {

                mListeners.clear();
                for (AdProvider provider : mAdProviders.values()) {
                    provider.release();
                }

                if(mAdServer != null)
                    mAdServer.release();

                mAdServer = null;
                mAdProviders.clear();
                mAdsPool.reset();
                mGroupedLoadedAds.clear();
                mLoadedAds.clear();
            } catch (Exception e) {
                LogHelper.logx(e);
            }

            // Outside the try, so the thread is stopped even if a release call throws.
            stopBackgroundThread();
        }
    }

    public void setSettingsCacheTimeout(long timeout){
        mSettingsManager.setSettingsCacheTimeout(timeout);
    }

    public void setAdsCacheTimeout(long timeout){
        mSettingsManager.setAdsCacheTimeout(timeout);
    }

    /**
     * Uses the cached provider settings while they are fresh and otherwise fetches them from the
     * server, reporting the enabled providers to listeners either way.
     */
    public void loadProviders(){
        try {
            // Without a server this throws inside the try, and the error is reported.
            updateState(STATE_LOADING_PROVIDERS);
            if(mSettingsManager.settingsNeedUpdate()){
                mAdServer.getSettings(new AdServer.ServerCallback<SettingsRessource>() {
                    @Override
                    public void onResult(boolean success, SettingsRessource packet) {
                        // Results that arrive after release are ignored.
                        if(mIsSetup.get()) {
                            if(success) {
                                // Server timeouts are in days
                                mSettingsManager.setAdsCacheTimeout(packet.getAdsCacheTimeout() * 24L * 60 * 60 * 1000);
                                mSettingsManager.setSettingsCacheTimeout(packet.getSettingsCacheTimeout() * 24L * 60 * 60 * 1000);
                                // All providers are disabled before the packet's list is applied,
                                // so providers missing from the packet end up disabled.
                                mSettingsManager.disableAllProviders();
                                for (AdProviderResource entity : packet.getEnabledProviders()) {
                                    mSettingsManager.enableProvider(entity.getKey(), entity.getPriority());
                                }

                                // Stamped only after the new settings have been stored.
                                mSettingsManager.setSettingsCacheTime(System.currentTimeMillis());
                            }

                            // Runs on failure too, reporting whatever providers were enabled
                            // before, then the error.
                            notifyOnEnabledProvidersReceived(mSettingsManager.getEnabledProviders());
                            if(!success)
                                notifyError(ERROR_PROVIDERS_LOADING_FAILED);
                            updateState(STATE_READY);
                        }
                    }
                });
            }else{
                notifyOnEnabledProvidersReceived(mSettingsManager.getEnabledProviders());
                updateState(STATE_READY);
            }
        }catch (Exception e){
            LogHelper.logx(e);
            notifyError(ERROR_PROVIDERS_LOADING_FAILED);
        }
    }

    /**
     * Returns the pool's sorted list as it stands now. sortAds swaps in a new list, so a reference
     * the caller keeps does not see later sorts.
     */
    public List<AdResource> getApprovedAds(){
        return mAdsPool.getSortedAds();
    }


    /**
     * The live list, filled by onAdsLoaded and cleared by loadAds and release.
     */
    public List<AdResource> getLoadedAds(){
        return mLoadedAds;
    }

    /**
     * An unknown key gets a new empty list, so callers such as removeAdProvider need no null
     * check.
     */
    public List<AdResource> getLoadedAds(String providerKey){
        if(mGroupedLoadedAds.containsKey(providerKey))
            return mGroupedLoadedAds.get(providerKey);
        else
            return  new CopyOnWriteArrayList<AdResource>();
    }


    public AdProvider getProvider(String key){
       return mAdProviders.get(key);
    }

    /**
     * A copy, so callers can iterate while providers are being added or removed.
     */
    public List<AdProvider> getProviders(){
        return new CopyOnWriteArrayList<AdProvider>(mAdProviders.values());
    }
    public int getProvidersCount(){
        return  mAdProviders.size();
    }


    public void addListener(Listener listener) {
        mListeners.addUnique(listener);

    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);

    }


    /**
     * Clears the previous round's loaded ads, then starts every provider; completion arrives later
     * through mAdProviderListener. A provider with no entry in platformAdKeys receives null. With
     * no providers, ready is announced at once and the loop has nothing to start.
     */
    public void loadAds(Map<String, String> platformAdKeys){
        try {
            updateState(STATE_LOADING_ADS);
            LogHelper.log(TAG, "loadAds ");
            if (mAdProviders.size() == 0) {
                updateState(STATE_READY);
                notifyAdsReady();
            }

            mGroupedLoadedAds.clear();
            mLoadedAds.clear();

            for (AdProvider provider : mAdProviders.values()) {
                LogHelper.log(TAG, "loadAds from provider " + provider.getKey());
                provider.loadAds(platformAdKeys.get(provider.getKey()));
            }

        }catch (Exception e){
            LogHelper.logx(e);
        }
    }

    /**
     * Receives each provider's load result. Completion counts distinct provider keys, so a second
     * report from the same provider replaces its group without advancing the count.
     */
    AdProvider.AdProviderListener mAdProviderListener = new AdProvider.AdProviderListener() {
        @Override
        public void onAdsLoaded(AdProvider provider) {
            if(!mIsSetup.get()) return;
            LogHelper.log(TAG, "onAdsLoaded");
            mLoadedAds.addAll(provider.getAds());

            mGroupedLoadedAds.put(provider.getKey(), provider.getAds());
            // Validate once every provider has reported its ads
            if(mGroupedLoadedAds.size() == mAdProviders.size()){
                validateAds(getLoadedAds());
            }
        }


    };


    /**
     * True only after sortAds has placed at least one ad.
     */
    public boolean areAdsAvailable(){
        return mAdsPool.getSortedAds().size() > 0;
    }

    public AdServer getServer() {
        return mAdServer;
    }

    /**
     * Rotates through the sorted ads using the pool's cursor; after the last ad it starts again at
     * the first.
     */
    public AdResource getNextAd(){
        return mAdsPool.getNextAd();
    }
    public List<AdResource> getNextAds(int length){
        return mAdsPool.getNextAds(length);
    }

    /**
     * Linear search over every ad added to the pool, including ones sortAds did not place; returns
     * null when no key matches.
     */
    public AdResource findAd(String key){
        for(AdResource ad : mAdsPool.getAds()){
            if(ad.getKey().equals(key)) return ad;
        }

        return null;
    }

    private Activity getActivity() {
        return mActivityPtr.get();
    }


    private void updateState(int state){
        mState = state;
    }

    private void processSettings(SettingsRessource ressource){


    }


    /**
     * Repo picks which ads need server approval. If none are picked, the stored approvals are used
     * at once; otherwise the server's answer is processed.
     */
    private void validateAds(final List<AdResource> ads){
        try {

            final List<AdSelectionResource> selection = mRepo.getSelectionForApproval(ads);

            if (selection.size() == 0) {
                onAdsApproved(mRepo.getApprovedAds(ads));
            } else {
                mAdServer.validateAds(selection, new AdServer.ServerCallback<List<ApprovalResource>>() {
                    @Override
                    public void onResult(boolean success, List<ApprovalResource> packet) {
                        // Results that arrive after release are ignored.
                        if(!mIsSetup.get()) return;

                        if (success) {
                            processApprovals(ads, selection, packet);
                        } else {
                            // On failure, each selected key gets approval value 1 and is processed
                            // like a server answer; then the error is reported.
                            List<ApprovalResource> approvals = new CopyOnWriteArrayList<ApprovalResource>();
                            for (int i = 0; i < selection.size(); i++) {
                                approvals.add(new ApprovalResource(selection.get(i).getKey(), 1));
                            }
                            processApprovals(ads, selection, approvals);

                            notifyError(ERROR_ADS_VALIDATION_FAILED);
                        }
                    }
                });
            }
        }catch (Exception e){
            LogHelper.logx(e);
        }
    }

    /**
     * Stores the approvals and publishes whatever Repo now reports as approved. It then registers
     * with the server each selected ad that got no approval entry, without a callback. Example: if
     * a, b and c are selected and approvals come back for a and c, only b is registered.
     */
    private void processApprovals(List<AdResource> ads, List<AdSelectionResource> selection, List<ApprovalResource> approvals){
        try {
            LogHelper.log(TAG, "processApprovals " + approvals.size());
            List<ApprovalResource> approvalsToRegister = new CopyOnWriteArrayList<ApprovalResource>();
            List<AdResource> adsToRegister = new CopyOnWriteArrayList<AdResource>();
            Map<String, AdResource> map = new ConcurrentHashMap<>();

            for (AdResource ad : ads) {
                map.put(ad.getKey(), ad);
            }

            // Selected ads the server returned no approval for still need registering
            for (AdSelectionResource selectionEntity : selection) {
                boolean foundInApprovals = false;
                for (ApprovalResource approval : approvals) {

                    if (approval.getKey().equals(selectionEntity.getKey())) {
                        foundInApprovals = true;
                        break;
                    }
                }

                if (!foundInApprovals) {
                    adsToRegister.add(map.get(selectionEntity.getKey()));
                }

            }

            // Approvals are stored before getApprovedAds reads them back.
            mRepo.updateApprovals(approvals);
            onAdsApproved(mRepo.getApprovedAds(ads));

            if (adsToRegister.size() > 0) {
                mAdServer.registerAds(adsToRegister, null);
            }
        }catch (Exception e){
            LogHelper.logx(e);
        }

    }

    /**
     * Adds each ad to the pool and re-sorts before notifying, so listeners and getNextAd see the
     * new ads in the new order.
     */
    private void onAdsApproved(List<AdResource> ads){
        try{
            for (AdResource ad: ads){
                mAdsPool.addAd(ad);
            }
            mAdsPool.sortAds();
            notifyAdsReady();
            updateState(STATE_READY);
        }catch (Exception e){
            LogHelper.logx(e);
        }

    }


    /**
     * Listeners get the pool's sorted list as it stands when the runnable runs, not when it was
     * posted.
     */
    protected void notifyAdsReady(){
        LogHelper.log(TAG, "notifyAdsReady");
        if(!mIsSetup.get()) return;

        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                for(Listener listener: mListeners){
                   listener.onAdsReady(mAdsPool.getSortedAds());
                }
            }
        });
    }


    /**
     * State goes back to ready after an error is posted, but not when the manager is not set up,
     * because the check above returns first.
     */
    protected void notifyError(int code){
        if(!mIsSetup.get()) return;
        final int error = code;

        if(mBackgroundHandler != null) {
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (AdsManager.Listener listener : mListeners) {
                        listener.onError(error);
                    }
                }
            });
        }

        updateState(STATE_READY);

    }

    protected void notifyOnEnabledProvidersReceived(List<AdProviderResource> providers){
        LogHelper.log(TAG, "notifyOnEnabledProvidersReceived");
        if(!mIsSetup.get()) return;
        final List<AdProviderResource>  finalProviders = providers;
        if(mBackgroundHandler != null) {
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {

                    for (AdsManager.Listener listener : mListeners) {
                        listener.onEnabledProvidersReceived(finalProviders);
                    }
                }
            });
        }
    }



    /**
     * Any existing shared thread is stopped first, so only one background thread runs at a time
     * across all instances.
     */
    private void startBackgroundThread() {
        if(mBackgroundThread != null){
            stopBackgroundThread();
        }
        mBackgroundThread = new HandlerThread("Module Thread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if(mBackgroundHandler != null) {
            // From API 18, quitSafely lets messages that are already due run before the looper
            // ends; quit drops them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBackgroundThread.quitSafely();
            } else {
                mBackgroundThread.quit();
            }
            try {
                // Waits for the thread to end, unless this runs on it (a listener calling release).
                // If interrupted, the fields stay set.
                if(Thread.currentThread() != mBackgroundThread)
                    mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                LogHelper.logx(e);
            }
        }
    }

}
