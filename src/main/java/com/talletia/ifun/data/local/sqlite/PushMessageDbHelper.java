/*
 * Creates the push_message table in the ifun_local_db database file and publishes its column names
 * for PushMessageDao. Rows have an autoincrement _id, which the DAO uses for paging and single-row
 * updates, plus ten varchar columns, including markRead, which the DAO sets to 0 on insert and to
 * 1 once read.
 */
package com.talletia.ifun.data.local.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class PushMessageDbHelper extends SQLiteOpenHelper {
    public static final String TABLE_NAME = "push_message";
    public static final String COLUMN_ID = BaseColumns._ID;
    public static final String COLUMN_MSG_TYPE = "msgType";
    public static final String COLUMN_TIME_STAMP = "timeStamp";
    public static final String COLUMN_REPLIER_NICK_NAME = "replierNickName";
    public static final String COLUMN_REPLIER_UID = "replierUid";
    public static final String COLUMN_REPLIER_HEAD_URL = "replierHeadUrl";
    public static final String COLUMN_BY_REPLIER_UID = "byReplierUid";
    public static final String COLUMN_RECORD_ID = "recordId";
    public static final String COLUMN_PIC_URL = "picUrl";
    public static final String COLUMN_COMMENT_CONTENT = "commentContent";
    /**
     * Varchar gives this column text affinity in SQLite, so the integers 0 and 1 the DAO writes
     * are stored as the text '0' and '1', and the DAO's markRead=0 filter still matches them.
     */
    public static final String COLUMN_MARK_READ = "markRead";

    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "ifun_local_db";

    public PushMessageDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE if not exists " + TABLE_NAME + "(" +
                COLUMN_ID + " integer primary key autoincrement, " +
                COLUMN_MSG_TYPE + " varchar, " +
                COLUMN_TIME_STAMP + " varchar, " +
                COLUMN_REPLIER_NICK_NAME + " varchar, " +
                COLUMN_REPLIER_UID + " varchar, " +
                COLUMN_REPLIER_HEAD_URL + " varchar, " +
                COLUMN_BY_REPLIER_UID + " varchar, " +
                COLUMN_RECORD_ID + " varchar, " +
                COLUMN_PIC_URL + " varchar, " +
                COLUMN_COMMENT_CONTENT + " varchar, " +
                COLUMN_MARK_READ + " varchar " +
                ")");
    }

    /**
     * Called only when the stored version is below DATABASE_VERSION; the empty body leaves the
     * table unchanged on a version bump.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
