/*
 * Keeps ad settings in shared preferences and the set of enabled ad providers in the providers
 * table. A provider counts as enabled when a row with its key exists. settingsNeedUpdate combines
 * the cache timestamps with that table to decide whether settings must be fetched again.
 */
package com.privenex.tafad.settings;

import android.content.Context;

import com.privenex.taflib.helpers.BasePrefsHelper;

import java.util.List;

public class SettingsManager extends BasePrefsHelper {
	public static String TAG = SettingsManager.class.getSimpleName();

	public static String SHARED_PREFERENCES_NAME = "tafad_prefs";

	public static String KEY_FIRST_TIME = "prefFirstTime";
	public static String KEY_SETTINGS_CACHE_TIME = "prefSettingsCacheTime";
    public static String KEY_ADS_CACHE_TIMEOUT = "prefAdsCacheTimeout";
	public static String KEY_SETTINGS_CACHE_TIMEOUT = "prefSettingsCacheTimeout";

	private static SettingsManager sInstance;


	public static synchronized SettingsManager i(Context context) {
		if (sInstance == null) {
			sInstance = new SettingsManager(context);
		}

		return sInstance;
	}


    private ProviderDao mProviderDao;

	/**
	 * On the first construction the first-time flag reads true by default, so defaults are written
	 * once and the flag is cleared; later constructions skip this.
	 */
	public SettingsManager(Context context) {
		super(context);

		if (getFirstTime()) {
			loadDefaultPrefs();
			setFirstTime(false);
		}

        mProviderDao = ProviderDao.i(context);

	}

	@Override
	protected String getSharedPreferencesName() {
		return SHARED_PREFERENCES_NAME;
	}


	/**
	 * After this the ads timeout reads 0 rather than the getter's seven-year default, which
	 * applies only while the key is absent.
	 */
	public void loadDefaultPrefs() {
		setFirstTime(false);


        setAdsCacheTimeout(0);
		setSettingsCacheTimeout(0);
		setSettingsCacheTime(0);
	}

	public List<AdProviderResource> getEnabledProviders() {
        return mProviderDao.getAll();
    }

    public void disableAllProviders() {
        mProviderDao.deleteAll();
    }

    /**
     * Acts as an upsert by key: an existing row keeps its id and gets the new priority, otherwise
     * a new row is added.
     */
    public void enableProvider(String providerKey, int priority) {
        AdProviderResource provider = mProviderDao.findByKey(providerKey);
        if(provider != null) {
            provider.setPriority(priority);
            mProviderDao.update(provider);
        } else {
            provider = new AdProviderResource(providerKey, priority);
            mProviderDao.add(provider);
        }
    }

    public void disableProvider(String providerKey) {
        mProviderDao.deleteByKey(providerKey);
    }

    public boolean isProviderEnabled(String providerKey){
	    return mProviderDao.existsByKey(providerKey);
    }


	public boolean getFirstTime() {
		return getBoolean(KEY_FIRST_TIME, true);
	}
	public void setFirstTime(boolean value) {
		putBoolean(KEY_FIRST_TIME, value);
	}

    public long getAdsCacheTimeout() {
        // The long literal keeps the product from overflowing int: 1000*60*60*24*365*7 is
        // 220,752,000,000 ms.
        return getLong(KEY_ADS_CACHE_TIMEOUT, 1000L*60*60*24*365*7);
    }
    public void setAdsCacheTimeout(long millis) {
        putLong(KEY_ADS_CACHE_TIMEOUT, millis);
    }

    public long getSettingsCacheTimeout() {
        return getLong(KEY_SETTINGS_CACHE_TIMEOUT, 0);
    }
    /**
     * Values above one week, 604,800,000 ms, are clamped; smaller and negative values are stored
     * as given.
     */
    public void setSettingsCacheTimeout(long millis) {
        // one week
        long maxTimeout = 1000l*60*60*24*7;
        if( millis > maxTimeout)
            millis = maxTimeout;

        putLong(KEY_SETTINGS_CACHE_TIMEOUT, millis);
    }
    /**
     * With the defaults of cache time 0 and timeout 0, any current time above 0 counts as timed
     * out. Settings are therefore fetched again until a cache time is set.
     */
    public boolean isSettingsCacheTimedout() {
        long currentTime = System.currentTimeMillis();
        return (currentTime - getSettingsCacheTime()) > getSettingsCacheTimeout();
    }



    public boolean settingsNeedUpdate() {
        return ( isSettingsCacheTimedout() || getEnabledProviders().size() == 0 );
    }


	public long getSettingsCacheTime() {
		return getLong(KEY_SETTINGS_CACHE_TIME, 0);
	}
	public void setSettingsCacheTime(long value) {
		putLong(KEY_SETTINGS_CACHE_TIME, value);
	}



}
