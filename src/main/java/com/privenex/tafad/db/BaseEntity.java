/*
 * Holds the integer row id that EntityDao sets on insert and uses to match rows on update.
 */
package com.privenex.tafad.db;

/**
 * A row of an EntityDao table, identified by its id column.
 */
public class BaseEntity {
    private int mId;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }
}
