/*
 * Opens the single SQLite database shared by the library's data classes, creating both tables on
 * first use and handing upgrades to ProviderDao.
 */
package com.privenex.tafad.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privenex.tafad.ads.Repo;
import com.privenex.tafad.settings.ProviderDao;

/**
 * The library's database: the providers table and Repo's approvals table.
 */
public class DbHelper extends SQLiteOpenHelper {
    public static String TAG = DbHelper.class.getSimpleName();

    public static final String DB_NAME = "tafad.db";
    public static final int DB_VERSION = 1;

    private static DbHelper sInstance;

    /**
     * Lazily creates one shared instance from the application context, so holding it never keeps
     * an activity alive; synchronized so concurrent first calls build only one.
     */
    public static synchronized DbHelper i(Context context) {
        if (sInstance == null) {
            sInstance = new DbHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ProviderDao.getCreateQuery());
        db.execSQL(Repo.getCreateQuery());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Called when DB_VERSION is raised above the version stored on the device.
        ProviderDao.onUpgrade(db, oldVersion, newVersion);
    }
}
