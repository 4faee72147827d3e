/*
 * Caches server approval decisions per ad key in an SQLite table. getSelectionForApproval picks
 * ads whose cached entry is missing or stale, updateApprovals stores replies stamped with the
 * current time, and getApprovedAds keeps only ads cached as approved. Public methods synchronize
 * on the instance.
 */
package com.privenex.tafad.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privenex.tafad.db.DbHelper;
import com.privenex.tafad.settings.SettingsManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Approvals stored by ad key with the time they were stored.
 */
public class Repo {
    public static String TAG = Repo.class.getSimpleName();

    public static final String TABLE_NAME = "approvals";

    private Context mContext;

    public Repo(Context context) {
        mContext = context;
    }

    public static String getCreateQuery() {
        // key is UNIQUE so that the replace in updateApprovals overwrites an ad's earlier row
        // rather than adding a second one.
        return "CREATE TABLE " + TABLE_NAME + "(id INTEGER PRIMARY KEY, key TEXT UNIQUE, approval INTEGER, time INTEGER)";
    }

    /**
     * The ads with no stored approval or one older than the ads cache timeout, one per key.
     */
    public synchronized List<AdSelectionResource> getSelectionForApproval(List<AdResource> ads) {
        long timeout = new SettingsManager(mContext).getAdsCacheTimeout();
        long now = System.currentTimeMillis();
        // A LinkedHashMap keyed by ad key drops duplicate ads while keeping the first-seen order
        // of the input list.
        Map<String, AdSelectionResource> selection = new LinkedHashMap<>();
        for (AdResource ad : ads) {
            long[] approval = find(ad.getKey());
            // Example: an entry stored at time 1000 with a timeout of 500 is selected again once
            // now passes 1500; an entry exactly 500 old is still fresh.
            if (approval == null || now - approval[1] > timeout)
                selection.put(ad.getKey(), new AdSelectionResource(ad.getKey()));
        }
        return new ArrayList<>(selection.values());
    }

    public synchronized List<AdResource> getApprovedAds(List<AdResource> ads) {
        List<AdResource> approved = new ArrayList<>();
        for (AdResource ad : ads) {
            long[] approval = find(ad.getKey());
            // Ads with no stored row are left out, as are those with any value other than 1.
            if (approval != null && approval[0] == 1)
                approved.add(ad);
        }
        return approved;
    }

    public synchronized void updateApprovals(List<ApprovalResource> approvals) {
        long now = System.currentTimeMillis();
        for (ApprovalResource approval : approvals) {
            ContentValues values = new ContentValues();
            values.put("key", approval.getKey());
            values.put("approval", approval.getApproval());
            values.put("time", now);
            // CONFLICT_REPLACE deletes the row holding the same key and inserts a new one, so the
            // id changes and the time restarts.
            db().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * {approval, time} stored for the key, or null.
     */
    private long[] find(String key) {
        Cursor cursor = db().query(TABLE_NAME, new String[]{"approval", "time"}, "key=?", new String[]{key}, null, null, null);
        try {
            return cursor.moveToFirst() ? new long[]{cursor.getLong(0), cursor.getLong(1)} : null;
        } finally {
            cursor.close();
        }
    }

    private SQLiteDatabase db() {
        return DbHelper.i(mContext).getWritableDatabase();
    }
}
