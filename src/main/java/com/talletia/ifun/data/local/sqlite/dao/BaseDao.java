/*
 * Lets overlapping callers of a DAO subclass share one writable SQLiteDatabase from the helper the
 * subclass supplies; openDatabase and closeDatabase must always be called in pairs.
 */
package com.talletia.ifun.data.local.sqlite.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

// Reference-counted access to the helper's writable database.
public class BaseDao<T extends SQLiteOpenHelper> {
    protected T helper;
    protected SQLiteDatabase database;

    protected AtomicInteger openCount = new AtomicInteger();

    /**
     * Two nested opens move the count from 0 to 1, which fetches the database, then to 2, which
     * reuses it; two closes go to 1, then to 0, which closes it.
     */
    protected synchronized SQLiteDatabase openDatabase() {
        if (openCount.incrementAndGet() == 1) {
            // Opening new database
            database = helper.getWritableDatabase();
        }
        return database;
    }

    protected synchronized void closeDatabase() {
        if (openCount.decrementAndGet() == 0) {
            // Closing database
            database.close();

        }
    }
}
