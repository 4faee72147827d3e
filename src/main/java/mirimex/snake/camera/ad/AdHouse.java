/*
 * Builds a list of in-house app promotions. loadApps fills a map keyed by package name with
 * entries chosen by Android version, then drops this app, apps already installed and any the user
 * has clicked. getAds draws a random subset of what remains as AdInfo objects with loaded icons.
 * onAdClicked records the click in private shared preferences, removes the entry and opens its
 * store page. Because the visited flag persists, a clicked app stays excluded after the next load.
 */
package mirimex.snake.camera.ad;

import mirimex.snake.camera.App;
import mirimex.snake.camera.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.privenex.taflib.helpers.MarketHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.types.IndexedHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AdHouse {
    public static String TAG = AdHouse.class.getSimpleName();

    public static String SHARED_PREFERENCES_NAME = "adHousePrefs";
    public static String KEY_AD_VISITED = "prefAdVisited";

    private Random mRandomGenerator = new Random(System.nanoTime());
    private Context mContext;
    /**
     * Keyed by package name, so the id passed to onAdClicked and the visited preference keys use
     * the same string.
     */
    private IndexedHashMap<String, AppInfo> mApps;

    protected SharedPreferences mSharedPrefs;
    /**
     * One editor is kept for the object's life and reused by every setAdVisited call.
     */
    protected SharedPreferences.Editor mPrefsEditor;

    public AdHouse() {
        mContext = App.getContext();
        mApps = new IndexedHashMap<>();
        mSharedPrefs = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        mPrefsEditor = mSharedPrefs.edit();
    }


    /**
     * Advances the random generator by 7 to 23 discarded draws (7 plus 0..16), then fills mApps.
     */
    public void load() {
        int discardedDraws = 7 + mRandomGenerator.nextInt(17);

        for (int i = 0; i < discardedDraws; i++) {
            mRandomGenerator.nextInt(1000);
        }
        loadApps();

    }


    public boolean isLoaded() {
        // False before load and also when every candidate was filtered out.
        return !mApps.isEmpty();
    }


    public void onAdClicked(String id) {
        // Stored first so the next loadApps excludes this package, even though the map entry is
        // also removed right away.
        setAdVisited(id, true);
        mApps.remove(id);
        MarketHelper.showProductPage(mContext, id);
    }

    public List<AdInfo> getAds(int count) {
        List<AdInfo> adList = new ArrayList<>();
        // Caps the count at what is available; for example, asking for 5 with 3 apps left returns
        // all 3 in random order, and a count of 0 or less returns an empty list.
        int finalCount = Math.min(count, mApps.size());
        // Works on a copy so drawing removes nothing from mApps, and taking each chosen entry out
        // of rest keeps the same app from appearing twice.
        List<AppInfo> rest = new ArrayList<>(mApps.values());
        for (int i = 0; i < finalCount; i++) {
            int idx = App.randomInt(rest.size());
            AppInfo appInfo = rest.get(idx);
            Drawable icon = ContextCompat.getDrawable(mContext, appInfo.getIcon());
            AdInfo ad = new AdInfo(appInfo.getTitle(), icon, appInfo.getPackageName());
            adList.add(ad);
            rest.remove(idx);
        }
        return adList;
    }

    public boolean getAdVisited(String packageName) {
        // Keys have the form prefAdVisited:<package>, and a package with no stored flag reads as
        // not visited.
        return mSharedPrefs.getBoolean(KEY_AD_VISITED + ":" + packageName, false);
    }

    public void setAdVisited(String packageName, boolean value) {
        mPrefsEditor.putBoolean(KEY_AD_VISITED + ":" + packageName, value);
        // commit writes synchronously, so the flag is stored before the store page opens.
        mPrefsEditor.commit();
    }

    private void loadApps() {
        // Cleared so a repeated load rebuilds the list instead of adding to it.
        mApps.clear();

        // The version blocks add up: below KitKat only the three always-added apps appear, API 19
        // to 23 get 6 + 3 = 9, API 24 and 25 get 6 + 3 + 6 = 15, and API 26 and up get 17, all
        // before filtering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppInfo app = new AppInfo("com.privenex.cachebooster2", R.drawable.ic_app_freecache, "Cache Cleaner", "");
            mApps.put(app.getPackageName(), app);
            app = new AppInfo("com.privenex.killall", R.drawable.ic_app_killapps, "Task Killer", "");
            mApps.put(app.getPackageName(), app);
            app = new AppInfo("com.privenex.hibernator", R.drawable.ic_app_hibernator, "Hibernator", "");
            mApps.put(app.getPackageName(), app);
            app = new AppInfo("com.privenex.rambooster2", R.drawable.ic_app_freeram, "Ram Cleaner", "");
            mApps.put(app.getPackageName(), app);
            app = new AppInfo("com.privenex.junkcleaner", R.drawable.ic_app_freejunk, "Junk Cleaner", "");
            mApps.put(app.getPackageName(), app);
            app = new AppInfo("com.privenex.newcleaner", R.drawable.ic_app_newcleaner, "Cleaner", "");
            mApps.put(app.getPackageName(), app);
        }

        {
            AppInfo app = new AppInfo("com.privenex.cursorcontrol", R.drawable.ic_app_cursorcontrol, "Cursor Control", "");
            mApps.put(app.getPackageName(), app);
            app = new AppInfo("com.privenex.erado", R.drawable.ic_app_eradoo, "Anti theft", "");
            mApps.put(app.getPackageName(), app);
            app = new AppInfo("com.privenex.lockeye2", R.drawable.ic_app_lockeye,
                    mContext.getResources().getString(R.string.devApps_lockeye_title),
                    mContext.getResources().getString(R.string.devApps_lockeye_description));
            mApps.put(app.getPackageName(), app);
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppInfo app = new AppInfo("com.privenex.fingerprintscroll2", R.drawable.ic_app_fingerprintscroll, "Fingerprint Scroll", "");
            mApps.put(app.getPackageName(), app);
            app = new AppInfo("com.privenex.fingerprintpager", R.drawable.ic_app_fingerprintpager, "Pager", "");
            mApps.put(app.getPackageName(), app);
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            AppInfo app = new AppInfo("com.privenex.autoscroll2", R.drawable.ic_app_automaticscroll,
                    mContext.getResources().getString(R.string.devApps_automaticscroll_title),
                    mContext.getResources().getString(R.string.devApps_automaticscroll_description));
            mApps.put(app.getPackageName(), app);
            app = new AppInfo("com.privenex.kineticscroll", R.drawable.ic_app_kineticscroll, "Kinetic Scroll", "");
            mApps.put(app.getPackageName(), app);
            app = new AppInfo("com.privenex.vkscroll", R.drawable.ic_app_volkeyscroll, "Volkey Scroll", "");
            mApps.put(app.getPackageName(), app);
            app = new AppInfo("com.privenex.volkeypager", R.drawable.ic_app_volkeypager, "Volkey Pager", "");
            mApps.put(app.getPackageName(), app);
            app = new AppInfo("com.privenex.autopager", R.drawable.ic_app_autopager, "Auto Pager", "");
            mApps.put(app.getPackageName(), app);
            app = new AppInfo("com.privenex.autoscroller", R.drawable.ic_app_autoscroller, "Auto Scroller", "");
            mApps.put(app.getPackageName(), app);
        }

        // Removal goes through the iterator, which Map iteration requires when entries are deleted
        // during the loop.
        for (Iterator<Map.Entry<String, AppInfo>> it = mApps.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, AppInfo> entry = it.next();
            AppInfo app = entry.getValue();

            // The checks short-circuit in order: the own-package test first, then the
            // installed-package lookup, then the preferences read.
            if (app.getPackageName().equals(mContext.getPackageName()) ||
                    PackageHelper.isPackageInstalled(mContext, app.getPackageName()) ||
                    getAdVisited(app.getPackageName())
                    ) {
                it.remove();
            }
        }

    }


}
