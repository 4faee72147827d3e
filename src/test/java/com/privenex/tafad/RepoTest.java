/*
 * Checks that Repo caches ad approvals only as long as SettingsManager's ads cache timeout allows.
 * updateApprovals stores a value per ad key, getSelectionForApproval returns the keys still
 * needing a verdict, and getApprovedAds keeps the ads approved with 1. TestDb.clear runs first
 * because earlier tests' rows would otherwise still be stored.
 */
package com.privenex.tafad;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.ads.AdSelectionResource;
import com.privenex.tafad.ads.ApprovalResource;
import com.privenex.tafad.ads.Repo;
import com.privenex.tafad.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RepoTest {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * An ad with only its key set, which is all these Repo calls are given here.
     */
    private static AdResource ad(String key) {
        AdResource ad = new AdResource();
        ad.setKey(key);
        return ad;
    }

    private static List<String> keys(List<AdSelectionResource> selection) {
        List<String> keys = new ArrayList<>();
        for (AdSelectionResource s : selection) keys.add(s.getKey());
        return keys;
    }

    @Test
    public void approvalsExpireAfterTheAdsCacheTimeout() throws Exception {
        TestDb.clear();
        Context context = RuntimeEnvironment.getApplication();
        SettingsManager settings = new SettingsManager(context);
        settings.setAdsCacheTimeout(DAY);
        Repo repo = new Repo(context);
        AdResource a = ad("a"), b = ad("b"), c = ad("c");
        // Two distinct ads share key "c"; the expected selection lists "c" once, so the selection
        // is collapsed by key.
        List<AdResource> ads = List.of(a, b, c, ad("c"));

        // "a" is approved (1), "b" rejected (0), "c" has no entry: only "c" is selected, and only
        // "a" counts as approved.
        repo.updateApprovals(List.of(new ApprovalResource("a", 1), new ApprovalResource("b", 0)));
        assertEquals(List.of("c"), keys(repo.getSelectionForApproval(ads)));
        assertEquals(List.of(a), repo.getApprovedAds(ads));

        // A timeout of 0 plus a short sleep puts both stored approvals past expiry, so all three
        // keys come back for approval.
        settings.setAdsCacheTimeout(0);
        Thread.sleep(5);
        assertEquals(List.of("a", "b", "c"), keys(repo.getSelectionForApproval(ads)));

        settings.setAdsCacheTimeout(DAY);
        // New values for the same keys replace the earlier ones: "b" is now the only approved ad.
        repo.updateApprovals(List.of(new ApprovalResource("a", 0), new ApprovalResource("b", 1)));
        assertEquals(List.of("c"), keys(repo.getSelectionForApproval(ads)));
        assertEquals(List.of(b), repo.getApprovedAds(ads));
    }
}
