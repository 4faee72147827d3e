/*
 * Maps ad provider records to a SQLite table of id, key and priority. EntityDao does the querying,
 * while this class supplies the table name, schema, cursor reading and value mapping. The
 * key-based lookup, delete and existence checks are synchronized on the instance.
 */
package com.privenex.tafad.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privenex.tafad.db.EntityDao;

public class ProviderDao extends EntityDao<AdProviderResource> {
    public static String TAG = ProviderDao.class.getSimpleName();

	public static final String TABLE_NAME = "providers";

	private static final String COL_KEY = "key";
	private static final String COL_PRIORITY = "priority";

	private static ProviderDao sInstance = null;
	
	/**
	 * Lazily creates one shared instance; the context from the first call is the one kept, and
	 * later contexts are ignored.
	 */
	public static ProviderDao i(Context context) {
		if(sInstance == null) {
			sInstance = new ProviderDao(context);
		}

		return sInstance;
	}
	
	public ProviderDao(Context context) {
		super(context);
	}
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	public String[] getColumns() {
		return new String[]{"id", COL_KEY, COL_PRIORITY};
	}

	/**
	 * id is declared INTEGER PRIMARY KEY, which SQLite treats as an alias for the rowid, so it
	 * gets a value on insert when none is supplied.
	 */
	public static String getCreateQuery() {
		return "CREATE TABLE " + TABLE_NAME + "("
				+ "id" + " INTEGER PRIMARY KEY," 
				+ COL_KEY + " TEXT," 
				+ COL_PRIORITY + " INTEGER" + ")";
	}
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized AdProviderResource findByKey(String key) {
		return super.find(COL_KEY, key);
	}

	public synchronized void deleteByKey(String key) {
		 super.delete(COL_KEY, key);
	}

	public synchronized boolean existsByKey(String key) {
		return super.exists(COL_KEY, key);
	}

	@Override
	public AdProviderResource createEntity() {
		return new AdProviderResource();
	}

	@Override
	protected void readCursor(Cursor cursor, AdProviderResource provider) {
		provider.setId(cursor.getInt(cursor.getColumnIndex("id")));
		provider.setKey(cursor.getString(cursor.getColumnIndex(COL_KEY)));
		provider.setPriority(cursor.getInt(cursor.getColumnIndex(COL_PRIORITY)));

	}

	@Override
	protected ContentValues getContentValues(AdProviderResource entity) {
		ContentValues values = new ContentValues();
        values.put(COL_KEY, entity.getKey());
        values.put(COL_PRIORITY, entity.getPriority());
		return values;
	}
}
