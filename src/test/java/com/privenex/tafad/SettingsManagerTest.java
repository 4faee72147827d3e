/*
 * Checks SettingsManager's rule for refreshing settings: an update is needed while no provider is
 * enabled or while the cache time is older than the settings cache timeout. It also checks that
 * enabling a provider twice keeps one entry, that the timeout is capped, and that AdsManager
 * writes the same stored timeout. The tables are cleared first so no stored provider or time
 * carries over.
 */
package com.privenex.tafad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.privenex.tafad.ads.AdsManager;
import com.privenex.tafad.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsManagerTest {
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void settingsNeedUpdateWhenTimedOutOrNoProvider() {
        TestDb.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        SettingsManager sm = new SettingsManager(activity);
        assertTrue(sm.settingsNeedUpdate());

        // The same key enabled twice leaves one entry carrying the later priority, 5.
        sm.enableProvider("P", 1);
        sm.enableProvider("P", 5);
        assertEquals(1, sm.getEnabledProviders().size());
        assertEquals(5, sm.getEnabledProviders().get(0).getPriority());
        // 30 days are asked for and 7 are kept, so the setter caps the timeout.
        sm.setSettingsCacheTimeout(30 * DAY);
        assertEquals(7 * DAY, sm.getSettingsCacheTimeout());
        // The manager sets the timeout, not the cache time.
        new AdsManager(activity).setSettingsCacheTimeout(DAY);
        assertEquals(DAY, sm.getSettingsCacheTimeout());
        // Still true: a provider is now enabled, but no cache time has been set yet.
        assertTrue(sm.settingsNeedUpdate());

        // One minute inside the one-day window counts as fresh; one millisecond past it counts as
        // stale.
        sm.setSettingsCacheTime(System.currentTimeMillis() - DAY + 60000);
        assertFalse(sm.settingsNeedUpdate());
        sm.setSettingsCacheTime(System.currentTimeMillis() - DAY - 1);
        assertTrue(sm.settingsNeedUpdate());

        sm.setSettingsCacheTime(System.currentTimeMillis());
        // A fresh cache time does not help once no provider is enabled.
        sm.disableAllProviders();
        assertTrue(sm.settingsNeedUpdate());
    }
}
