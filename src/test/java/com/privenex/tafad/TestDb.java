/*
 * Deletes every row of the provider and Repo tables through DbHelper's writable database, before a
 * test builds its SettingsManager or Repo.
 */
package com.privenex.tafad;

import android.database.sqlite.SQLiteDatabase;

import com.privenex.tafad.ads.Repo;
import com.privenex.tafad.db.DbHelper;
import com.privenex.tafad.settings.ProviderDao;

import org.robolectric.RuntimeEnvironment;

/** Empties the library's tables: its DAOs are singletons that outlive each test's application. */
class TestDb {
    static void clear() {
        SQLiteDatabase db = DbHelper.i(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // A null where clause with null arguments deletes all rows.
        db.delete(ProviderDao.TABLE_NAME, null, null);
        db.delete(Repo.TABLE_NAME, null, null);
    }
}
