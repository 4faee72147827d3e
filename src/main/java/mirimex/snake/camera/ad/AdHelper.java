/*
 * Wires an ads client to the hosting activity. The constructor builds the client from an
 * application context and a provider factory, and load() registers a listener and starts provider
 * loading. Once the client reports ready, the listener requests ads with an empty parameter map.
 * The factory turns only the StartApp key into a provider and asks it for ten ads, while release()
 * detaches the listener and frees the client. Two UI flags are also stored here for callers to set
 * and read, but nothing in this class acts on them.
 */
package mirimex.snake.camera.ad;

import mirimex.snake.camera.FlavorConstants;

import android.app.Activity;
import android.content.Context;

import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.client.AdsClient;
import com.privenex.tafad.client.AdsProviderFactory;
import com.privenex.tafad.providers.AdProvider;
import com.privenex.taflib.helpers.LogHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdHelper {
    public static String TAG = AdHelper.class.getSimpleName();
    /**
     * Weak so this helper does not keep the activity alive; get() returns null once the activity
     * is collected, and that null is then what reaches client setup and the provider constructor.
     */
    private WeakReference<Activity> mActivityPtr;
    private Context mContext;



    private static String API_KEY = "YOUR_API_KEY";
    private static String STARTAPP_KEY = "YOUR_STARTAPP_KEY";
    private static String STARTAPP_APP_ID = FlavorConstants.ADS_STARTAPP_APP_ID;


    private AdsClient mAdClient;
    private static String ADMOB_KEY = "YOUR_ADMOB_KEY";
    private static String ADMOB_PLACEMENT_VIEWPORT_1 = "YOUR_ADMOB_PLACEMENT_ID";
    private static String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
    private static String ADMOB_TEST_APP_ID = "YOUR_ADMOB_TEST_APP_ID";


    private boolean mHideHeaderAd;
    private boolean mMenuAdExpanded;


    /**
     * onClientReady is the only trigger for loading ads in this class, while onAdsReady does
     * nothing here.
     */
    AdsClient.Listener mAdClientListener = new AdsClient.Listener() {

        @Override
        public void onClientReady() {
            LogHelper.log(TAG, "onClientReady");
            loadAdsForPhotoModule();
        }

        @Override
        public void onAdsReady(List<AdResource> resList) {
        }

    };


    public AdHelper(final Activity activity) {
        mActivityPtr = new WeakReference<>(activity);
        mContext = activity.getApplicationContext();
        // mAdProviderFactory is a field initializer, and Java runs field initializers before the
        // constructor body even when they are declared further down, so the client receives a
        // built factory.
        mAdClient = new AdsClient(mContext, API_KEY, mAdProviderFactory);
        mHideHeaderAd = false;
        mMenuAdExpanded = false;
    }

    public void setHideHeaderAd(boolean value) {
        mHideHeaderAd = value;
    }

    public boolean getHideHeaderAd() {
        return mHideHeaderAd;
    }

    public void setMenuAdExpanded(boolean value) {
        mMenuAdExpanded = value;
    }

    public boolean getMenuAdExpanded() {
        return mMenuAdExpanded;
    }


    public AdsClient client() {
        return mAdClient;
    }


    public void load() {
        LogHelper.log(TAG, "mAdClient.isOnline() " + mAdClient.isOnline());
        // Registered before setup and loadProviders so the listener is already in place when
        // provider loading leads to onClientReady.
        mAdClient.addListener(mAdClientListener);
        mAdClient.setup(mActivityPtr.get());
        mAdClient.loadProviders();
    }

    public void release() {
        if (mAdClient != null) {
            mAdClient.removeListener(mAdClientListener);
            mAdClient.release();
        }
    }



    AdsProviderFactory mAdProviderFactory = new AdsProviderFactory() {
        @Override
        public AdProvider createAdProvider(String key) {
            AdProvider provider = null;

            Map<String, String> params = new HashMap<>();
            try {
                // Any other key yields a null provider, and a null key makes equals throw; that
                // and any exception from building the provider are logged, and null is returned.
                if (key.equals(STARTAPP_KEY)) {
                    params.put(StartappProvider.PARAM_APP_ID, STARTAPP_APP_ID);
                    provider = new StartappProvider(mActivityPtr.get(), STARTAPP_KEY, params);
                }

            } catch (Exception e) {
                LogHelper.logx(e);
            }
            if (provider != null) {
                provider.setRequestedAdsCount(10);
            }
            return provider;
        }
    };


    public void loadAdsForPhotoModule() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        mAdClient.loadAds(params);
    }


}
