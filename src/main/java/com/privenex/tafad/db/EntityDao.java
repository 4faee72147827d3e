/*
 * Generic base for table access: subclasses name the table and columns, create blank entities, and
 * map between entities and cursor rows or ContentValues. Every read goes through one query helper
 * that orders by id and fills a fresh entity per row, and all public and protected operations lock
 * on the DAO instance.
 */
package com.privenex.tafad.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Table access for one entity type. Rows are keyed by the "id" column.
 */
public abstract class EntityDao<T extends BaseEntity> {

    protected Context mContext;

    public EntityDao(Context context) {
        // Keeps the application context so a long-lived DAO never holds an activity.
        mContext = context.getApplicationContext();
    }

    public abstract String getTableName();

    public abstract String[] getColumns();

    public abstract T createEntity();

    protected abstract void readCursor(Cursor cursor, T entity);

    protected abstract ContentValues getContentValues(T entity);

    protected SQLiteDatabase db() {
        return DbHelper.i(mContext).getWritableDatabase();
    }

    public synchronized List<T> getAll() {
        return query(null, null);
    }

    public synchronized void add(T entity) {
        // insert returns the new row id, or -1 when the insert fails, and that value becomes the
        // entity's id.
        entity.setId((int) db().insert(getTableName(), null, getContentValues(entity)));
    }

    public synchronized void update(T entity) {
        db().update(getTableName(), getContentValues(entity), "id=?", new String[]{String.valueOf(entity.getId())});
    }

    public synchronized void deleteAll() {
        db().delete(getTableName(), null, null);
    }

    protected synchronized T find(String column, String value) {
        List<T> list = query(column + "=?", new String[]{value});
        // Only the lowest-id match is returned when several rows share the value.
        return list.isEmpty() ? null : list.get(0);
    }

    protected synchronized void delete(String column, String value) {
        db().delete(getTableName(), column + "=?", new String[]{value});
    }

    protected synchronized boolean exists(String column, String value) {
        return find(column, value) != null;
    }

    private List<T> query(String selection, String[] args) {
        List<T> list = new ArrayList<>();
        // Sorting by id keeps getAll and find in insertion order for rows added through add.
        Cursor cursor = db().query(getTableName(), getColumns(), selection, args, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                T entity = createEntity();
                readCursor(cursor, entity);
                list.add(entity);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
