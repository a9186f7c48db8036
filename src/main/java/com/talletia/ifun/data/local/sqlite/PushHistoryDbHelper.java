/*
 * Creates the push_history table in its own database file, push_history_db, and publishes the
 * column names that PushHistoryDao uses to build its inserts, deletes and queries. The table has
 * an autoincrement _id key and eleven varchar columns; the DAO writes enum codes, times and sizes
 * into them and reads them back with getInt and getLong.
 */
package com.talletia.ifun.data.local.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class PushHistoryDbHelper extends SQLiteOpenHelper {
    public static final String TABLE_NAME = "push_history";

    public static final String COLUMN_ID = BaseColumns._ID;
    public static final String COLUMN_USER_ID = "userId";
    public static final String COLUMN_FROM_TYPE = "fromType";
    public static final String COLUMN_PUSH_TYPE = "pushType";
    public static final String COLUMN_FROM_DEVICE_ID = "fromDeviceId";
    public static final String COLUMN_TO_DEVICE_ID = "toDeviceId";
    public static final String COLUMN_PUSH_TIME = "pushTime";
    public static final String COLUMN_FILE_PATH = "filePath";
    /**
     * Holds the item's thumbnail path: PushHistoryDao writes getThumbnailPath into this column and
     * reads it back into setThumbnailPath.
     */
    public static final String COLUMN_PUSH_URL = "pushUrl";
    public static final String COLUMN_FILE_NAME = "fileName";
    public static final String COLUMN_FILE_SIZE = "fileSize";
    public static final String COLUMN_MEDIA_TYPE = "mediaType";

    /**
     * SQLiteOpenHelper records this number in the file; raising it makes the library call
     * onUpgrade on an existing file instead of onCreate.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "push_history_db";

    public PushHistoryDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE if not exists " + TABLE_NAME + "(" +
                COLUMN_ID + " integer primary key autoincrement, " +
                COLUMN_USER_ID + " varchar, " +
                COLUMN_PUSH_TIME + " varchar, " +
                COLUMN_FILE_PATH + " varchar, " +
                COLUMN_PUSH_URL + " varchar, " +
                COLUMN_FILE_NAME + " varchar, " +
                COLUMN_FILE_SIZE + " varchar, " +
                COLUMN_MEDIA_TYPE + " varchar, " +
                COLUMN_FROM_TYPE + " varchar, " +
                COLUMN_PUSH_TYPE + " varchar, " +
                COLUMN_FROM_DEVICE_ID + " varchar, " +
                COLUMN_TO_DEVICE_ID + " varchar " +
                ")");
    }

    /**
     * Runs only when the file's stored version is below DATABASE_VERSION; with an empty body, a
     * version bump leaves the existing table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
