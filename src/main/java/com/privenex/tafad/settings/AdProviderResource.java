/*
 * A provider key and priority pair that is also a database row through BaseEntity's id; the
 * no-argument constructor gives an empty key and priority 0 for filling through the setters.
 */
package com.privenex.tafad.settings;

import com.privenex.tafad.db.BaseEntity;

/**
 * An enabled ad provider and its priority (a row of ProviderDao).
 */
public class AdProviderResource extends BaseEntity {
    private String mKey = "";
    private int mPriority;

    public AdProviderResource() {
    }

    public AdProviderResource(String key, int priority) {
        mKey = key;
        mPriority = priority;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public String toString() {
        // Prints key:priority, the form seen inside SettingsRessource.toString.
        return mKey + ":" + mPriority;
    }
}
