/*
 * Parses the server settings JSON into two integer timeouts and a list of AdProviderResource
 * entries, one per provider object in the providers array, in array order. The getter returns the
 * same mutable list the object holds.
 */
package com.privenex.tafad.server;

import com.privenex.tafad.settings.AdProviderResource;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's settings: enabled providers with priorities, and cache timeouts in days.
 */
public class SettingsRessource {

    public interface JsonKey {
        public String adsCacheTimeout = "adsCacheTimeout";
        public String settingsCacheTimeout = "settingsCacheTimeout";
        public String providers = "providers";
        public String key = "key";
        public String priority = "priority";
    }

    private int mAdsCacheTimeout;
    private int mSettingsCacheTimeout;
    private List<AdProviderResource> mEnabledProviders = new ArrayList<>();

    public static SettingsRessource fromJson(JSONObject json) throws Exception {
        SettingsRessource res = new SettingsRessource();
        // getInt and getJSONArray throw when a key is missing or has the wrong type, so any absent
        // required field fails the whole parse; SettingsController catches this.
        res.mAdsCacheTimeout = json.getInt(JsonKey.adsCacheTimeout);
        res.mSettingsCacheTimeout = json.getInt(JsonKey.settingsCacheTimeout);
        JSONArray providers = json.getJSONArray(JsonKey.providers);
        for (int i = 0; i < providers.length(); i++) {
            JSONObject p = providers.getJSONObject(i);
            // Example: {"key":"x","priority":3} becomes an entry with key x, priority 3 and the
            // default id 0, since it has not been stored yet.
            res.mEnabledProviders.add(new AdProviderResource(p.getString(JsonKey.key), p.getInt(JsonKey.priority)));
        }
        return res;
    }

    public int getAdsCacheTimeout() {
        return mAdsCacheTimeout;
    }

    public int getSettingsCacheTimeout() {
        return mSettingsCacheTimeout;
    }

    public List<AdProviderResource> getEnabledProviders() {
        return mEnabledProviders;
    }

    public String toString() {
        return "adsCacheTimeout " + mAdsCacheTimeout + ", settingsCacheTimeout " + mSettingsCacheTimeout
                + ", providers " + mEnabledProviders;
    }
}
