/*
 * Runs AdsClient end to end under Robolectric against mServer. setUp starts the server with
 * provider P and builds a client whose factory returns mProvider for key P. It then registers a
 * client listener and a manager listener, which push their events into one queue. Each test calls
 * loadProviders and then loadAds, and reads the events back in order through next, which fails
 * after ten seconds with no event.
 */
package com.privenex.tafad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.ads.AdsManager;
import com.privenex.tafad.client.AdsClient;
import com.privenex.tafad.settings.AdProviderResource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.AdServerStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdsClientFlowTest {
    /**
     * Filled from the listeners' threads and drained by the test thread, so the order of events
     * can be asserted.
     */
    private final BlockingQueue<Object> mEvents = new LinkedBlockingQueue<>();
    private AdServerStandIn mServer;
    private TestAdProvider mProvider;
    private AdsClient mClient;
    private boolean mReleaseOnReady;

    private final AdsClient.Listener mListener = new AdsClient.Listener() {
        public void onClientReady() {
            mEvents.add("ready");
        }

        public void onAdsReady(List<AdResource> ads) {
            // Copied so that the event keeps the ads as they were at the callback.
            mEvents.add(new ArrayList<>(ads));
        }
    };
    private final AdsManager.Listener mManagerListener = new AdsManager.Listener() {
        public void onEnabledProvidersReceived(List<AdProviderResource> providers) {
        }

        public void onAdsReady(List<AdResource> ads) {
            if (mReleaseOnReady) {
                // Listeners run on the manager's background thread.
                mClient.release();
                mEvents.add("released");
            }
        }

        public void onError(int code) {
            mEvents.add(code);
        }
    };

    @Before
    public void setUp() throws Exception {
        TestDb.clear();
        mServer = AdServerStandIn.start();
        mServer.reset();
        mServer.setProvider("P", 2);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mProvider = new TestAdProvider(activity, "P", 0, 3);
        // The factory returns null for every key but P.
        mClient = new AdsClient(activity.getApplicationContext(), "API", key -> key.equals("P") ? mProvider : null);
        mClient.addListener(mListener);
        mClient.setup(activity);
        mClient.manager().addListener(mManagerListener);
    }

    @After
    public void tearDown() {
        mClient.release();
    }

    private Object next() throws InterruptedException {
        Object event = mEvents.poll(10, TimeUnit.SECONDS);
        if (event == null) throw new AssertionError("no event");
        return event;
    }

    @Test
    public void failedApprovalApprovesTheSelectionAndReportsIt() throws Exception {
        mServer.setFailing("approvals");
        mClient.loadProviders();
        assertEquals("ready", next());
        mClient.loadAds(new HashMap<String, String>());

        // With approvals failing, the client still reports all 3 ads, and after that the manager
        // reports ERROR_ADS_VALIDATION_FAILED.
        assertEquals(3, ((List<?>) next()).size());
        assertEquals(AdsManager.ERROR_ADS_VALIDATION_FAILED, next());
        // Asking for 5 yields only the 3 loaded ads.
        assertEquals(3, mClient.requestAds(5).size());
        // The approvals endpoint was called once and promos never.
        assertEquals(1, mServer.getCalls("approvals"));
        assertEquals(0, mServer.getCalls("promos"));
    }

    @Test
    public void releaseFromAListenerEnds() throws Exception {
        mReleaseOnReady = true;
        mClient.loadProviders();
        assertEquals("ready", next());
        mClient.loadAds(new HashMap<String, String>());

        // The client's ads event comes first; "released" then shows that release returned inside
        // the manager's callback within the wait.
        assertTrue(next() instanceof List);
        assertEquals("released", next());
    }
}
