/*
 * Owns one HttpClient and three resource controllers built on it, and runs ad registration and
 * validation requests on a background HandlerThread. setup must run before registerAds or
 * validateAds do anything. release clears the flag, drops queued UI messages and stops the thread.
 * The handlers and thread are static, so every instance shares them, and a setup or release on one
 * affects all. Each response callback rechecks mIsSetup, so results arriving after release are
 * dropped instead of delivered.
 */
package com.privenex.tafad.server;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.ads.AdSelectionResource;
import com.privenex.tafad.ads.ApprovalResource;
import com.privenex.taflib.helpers.LogHelper;

import java.util.List;

public class AdServer {
    public static String TAG = AdServer.class.getSimpleName();

    public static String API_URL = "https://www.adhost.example/api/v1";


    /**
     * Static, so shared by all instances; startBackgroundThread replaces it and
     * stopBackgroundThread sets it to null.
     */
    protected static Handler mBackgroundHandler;
    protected static HandlerThread mBackgroundThread;
    protected static Handler mUiHandler;
    protected Context mContext;
    /**
     * Volatile because it is written under the instance lock but read without it, including from
     * tasks running on the background thread.
     */
    protected volatile boolean mIsSetup;

    private HttpClient mHttpClient;


    private SettingsController mSettingsController;
    private ApprovalsController mApprovalsController;
    private AdController mAdsController;

    public AdServer(Context context, String apiKey) {
        mContext = context;
        mIsSetup = false;

        mHttpClient = new HttpClient(context, apiKey);
        mSettingsController = new SettingsController(context, mHttpClient);
        mApprovalsController = new ApprovalsController(context, mHttpClient);
        mAdsController = new AdController(context, mHttpClient);
    }

    /**
     * Repeated calls are allowed because startBackgroundThread stops any existing thread before
     * creating a new one. The flag is set last, so requests are accepted only once the background
     * handler exists.
     */
    public synchronized void setup() {
        mUiHandler = new Handler(Looper.getMainLooper());
        startBackgroundThread();
        mIsSetup = true;
    }

    public synchronized void release() {
        // Clearing the flag first makes any callback that fires during or after shutdown return
        // without reaching the caller.
        mIsSetup = false;
        if(mUiHandler != null)
            mUiHandler.removeCallbacksAndMessages(null);
        stopBackgroundThread();
    }


    /**
     * ads must be non-null because its size is logged before the setup check. When not set up, or
     * when no background handler exists, nothing is posted and cb is never invoked.
     */
    public void registerAds(final List<AdResource> ads, final ServerCallback<List<String>> cb) {
        LogHelper.log(TAG, "validateAds ads "+ads.size() );
        if( !mIsSetup)
            return;

        Runnable task = new Runnable() {
            public void run() {
                mAdsController.addAds(ads, new HttpClient.RequestCallback<List<String>>() {
                    @Override
                    public void onResult(boolean result, List<String> data) {
                        if( !mIsSetup) {
                            LogHelper.log(TAG, "not setup");
                            return;
                        }

                        if( cb != null)
                            cb.onResult(result, data);
                    }
                });
            }
        };
        // Read once: a release on another thread or instance may clear the shared handler.
        Handler handler = mBackgroundHandler;
        if(handler != null)
            handler.post(task);
    }



    public void validateAds(final List<AdSelectionResource> ads, final ServerCallback<List<ApprovalResource>> cb) {
        LogHelper.log(TAG, "validateAds ads "+ads.size() );
        if( !mIsSetup)
            return;

        Runnable task = new Runnable() {
            public void run() {
                mApprovalsController.getApprovals(ads, new HttpClient.RequestCallback<List<ApprovalResource>>() {
                    @Override
                    public void onResult(boolean result, List<ApprovalResource> data) {
                        if( !mIsSetup) {
                            LogHelper.log(TAG, "not setup");
                            return;
                        }

                        if( cb != null)
                            cb.onResult(result, data);
                    }
                });
            }
        };
        // Read once: a release on another thread or instance may clear the shared handler.
        Handler handler = mBackgroundHandler;
        if(handler != null)
            handler.post(task);
    }


    /**
     * Unlike the other requests, this one neither checks mIsSetup before sending nor posts to the
     * background thread. The request starts on the calling thread, and only the callback checks
     * the flag.
     */
    public void getSettings(final ServerCallback<SettingsRessource> cb) {
        mSettingsController.getSettings(new HttpClient.RequestCallback<SettingsRessource>() {
            @Override
            public void onResult(boolean result, SettingsRessource data) {
                if( !mIsSetup) {
                    LogHelper.log(TAG, "not setup");
                    return;
                }

                LogHelper.log(TAG, "getEnabledProviders getSettings ");
                LogHelper.log(TAG, "result  " + result);
                // data is dereferenced only when result is true.
                if (result) {
                    LogHelper.log(TAG, "data " + data.toString());
                }

                if( cb != null)
                    cb.onResult(result, data);

            }
        });
    }


    /**
     * result reports success and data carries the parsed payload; for registerAds that payload is
     * the list of error strings.
     */
    public interface ServerCallback<T> {
        public void onResult(boolean result, T data);
    }


    private void startBackgroundThread() {
        if (mBackgroundThread != null) {
            stopBackgroundThread();
        }

        mBackgroundThread = new HandlerThread("Module Thread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * Does nothing when no handler exists. quitSafely, available from API 18, lets messages
     * already due run before the looper stops, whereas quit discards pending ones. join then waits
     * for the thread to end. If join is interrupted the fields stay set, so the next call tries
     * the stop again.
     */
    private void stopBackgroundThread() {
        if (mBackgroundHandler != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBackgroundThread.quitSafely();
            } else {
                mBackgroundThread.quit();
            }
            try {
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                LogHelper.logx(e);
            }
        }
    }
}
