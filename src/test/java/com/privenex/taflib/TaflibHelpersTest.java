package com.privenex.taflib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.privenex.taflib.helpers.BasePrefsHelper;
import com.privenex.taflib.helpers.UpgraderBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import playbilling.PlayBilling;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaflibHelpersTest {

    static class Prefs extends BasePrefsHelper {
        Prefs(Context context) {
            super(context);
        }

        @Override
        protected String getSharedPreferencesName() {
            return "test_prefs";
        }
    }

    @After
    public void tearDown() {
        PlayBilling.clearPurchases();
    }

    @Test
    public void perIdKeysKeepCamerasApart() {
        Context context = RuntimeEnvironment.getApplication();
        Prefs prefs = new Prefs(context);
        prefs.putInt("flash", "0", 5);
        prefs.putInt("flash", "1", 7);
        prefs.putBoolean("flip", "" + null, true);

        Prefs fresh = new Prefs(context);
        assertEquals(5, fresh.getInt("flash", "0", -1));
        assertEquals(7, fresh.getInt("flash", "1", -1));
        assertEquals(-1, fresh.getInt("flash", -1));
        assertEquals(5, fresh.getInt("flash:0", -1));
        assertEquals(true, fresh.getBoolean("flip", null, false));
    }

    @Test
    public void upgradeStaysFreeWithoutVerifiedPurchase() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] updated = {false};
        UpgraderBase upgrader = new UpgraderBase(activity, "YOUR_GOOGLE_PLAY_LICENSE_KEY", "pro") {
            @Override
            protected boolean getSavedProState() {
                return false;
            }

            @Override
            protected void updateProState(boolean isPro) {
                updated[0] = true;
            }
        };
        upgrader.upgrade();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(updated[0]);

        // Billing reports a purchase, but its signature cannot verify against the given key.
        PlayBilling.setPurchase(new PlayBilling.Purchase("pro", "{\"productId\":\"pro\"}", "c2lnbmF0dXJl"));
        upgrader.upgrade();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(updated[0]);
    }
}
