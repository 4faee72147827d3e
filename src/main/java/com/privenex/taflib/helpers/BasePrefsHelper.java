/*
 * Typed get and put wrappers over one private SharedPreferences file whose name each subclass
 * supplies. The per-id overloads build a composite key and delegate to the plain forms, so both
 * address the same store. Each put applies its own edit to disk in the background, while reads see
 * the new value at once.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences access; the per-id forms store under key + ":" + id. Each put applies on its
 * own.
 */
public abstract class BasePrefsHelper {
    protected Context mContext;
    protected SharedPreferences mPrefs;

    public BasePrefsHelper(Context context) {
        mContext = context;
        // getSharedPreferencesName is an abstract call made from the constructor, so a subclass
        // must return its name without relying on its own fields, which are not yet initialised.
        mPrefs = context.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
    }

    protected abstract String getSharedPreferencesName();

    private static String idKey(String key, String id) {
        // Example: key "score" with id "7" is stored as "score:7", the same entry
        // getInt("score:7", def) reads.
        return key + ":" + id;
    }

    public void commit() {
        // Blocks the calling thread while a fresh editor is committed.
        mPrefs.edit().commit();
    }

    public boolean getBoolean(String key, boolean def) {
        return mPrefs.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        // apply updates memory at once and writes to disk in the background, so no failure is
        // reported back.
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int def) {
        return mPrefs.getInt(key, def);
    }

    public void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long def) {
        return mPrefs.getLong(key, def);
    }

    public void putLong(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    public float getFloat(String key, float def) {
        return mPrefs.getFloat(key, def);
    }

    public void putFloat(String key, float value) {
        mPrefs.edit().putFloat(key, value).apply();
    }

    public String getString(String key, String def) {
        return mPrefs.getString(key, def);
    }

    public void putString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, String id, boolean def) {
        return getBoolean(idKey(key, id), def);
    }

    public void putBoolean(String key, String id, boolean value) {
        putBoolean(idKey(key, id), value);
    }

    public int getInt(String key, String id, int def) {
        return getInt(idKey(key, id), def);
    }

    public void putInt(String key, String id, int value) {
        putInt(idKey(key, id), value);
    }

    public float getFloat(String key, String id, float def) {
        return getFloat(idKey(key, id), def);
    }

    public void putFloat(String key, String id, float value) {
        putFloat(idKey(key, id), value);
    }

    public String getString(String key, String id, String def) {
        return getString(idKey(key, id), def);
    }

    public void putString(String key, String id, String value) {
        putString(idKey(key, id), value);
    }
}
