/*
 * Stores reply messages as PushMsgBean rows in the push_message table through one process-wide
 * instance, and tracks whether each has been read. Rows are grouped by the byReplierUid column
 * together with msgType; listing, counting, marking all read and clearing all filter on that pair.
 * Each method opens the shared database through BaseDao, runs one statement and closes it in
 * finally. Exceptions are printed, reported to CrashUtils and swallowed, so failures surface as
 * -1, 0 or an empty list. Listing pages by _id, newest first.
 */
package com.talletia.ifun.data.local.sqlite.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talletia.ifun.base.utils.CrashUtils;
import com.talletia.ifun.data.local.sqlite.PushMessageDbHelper;
import com.talletia.ifun.data.local.sqlite.beans.PushMsgBean;

import java.util.ArrayList;
import java.util.List;

public class PushMessageDao extends BaseDao<PushMessageDbHelper> {
    /**
     * volatile so that the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile PushMessageDao instance;

    /**
     * Fetches the writable database up front without touching openCount; the first openDatabase
     * call still reassigns the field.
     */
    private PushMessageDao(Context context) {
        helper = new PushMessageDbHelper(context);
        database = helper.getWritableDatabase();
    }

    /**
     * Builds the instance once under the class lock; only the first caller's context reaches
     * PushMessageDbHelper, and contexts passed later are ignored.
     */
    public static PushMessageDao getInstance(Context context) {
        if (instance == null) {
            synchronized (PushMessageDao.class) {
                if (instance == null) {
                    instance = new PushMessageDao(context);
                }
            }
        }
        return instance;
    }

    /**
     * Copies the bean's fields into a new row and returns its _id, or -1 on failure. markRead is
     * always written as 0, whatever the bean holds, so each new message starts unread; a null item
     * throws inside the try and yields -1.
     */
    public long insertMessage(PushMsgBean item) {
        long rowId = -1;
        try {

            database = openDatabase();

            ContentValues values = new ContentValues();
            values.put(PushMessageDbHelper.COLUMN_MSG_TYPE, item.msgType);
            values.put(PushMessageDbHelper.COLUMN_TIME_STAMP, item.timeStamp);
            values.put(PushMessageDbHelper.COLUMN_REPLIER_NICK_NAME, item.replierNickName);
            values.put(PushMessageDbHelper.COLUMN_REPLIER_UID, item.replierUid);
            values.put(PushMessageDbHelper.COLUMN_REPLIER_HEAD_URL, item.replierHeadUrl);
            values.put(PushMessageDbHelper.COLUMN_BY_REPLIER_UID, item.byReplierUid);
            values.put(PushMessageDbHelper.COLUMN_RECORD_ID, item.recordId);
            values.put(PushMessageDbHelper.COLUMN_PIC_URL, item.picUrl);
            values.put(PushMessageDbHelper.COLUMN_COMMENT_CONTENT, item.commentContent);
            values.put(PushMessageDbHelper.COLUMN_MARK_READ, 0);

            // Inserting Row
            rowId = database.insert(PushMessageDbHelper.TABLE_NAME, null, values);

        } catch (Exception e) {
            e.printStackTrace();
            CrashUtils.reportError(getClass().getSimpleName() + " insertPushMsg failed! " + e.getMessage());
        } finally {
            closeDatabase();
        }

        return rowId;

    }

    /**
     * Sets markRead to 1 on the row whose _id equals messageId; no group filter applies, so the id
     * alone selects the row.
     */
    public void markRead(String messageId) {
        try {
            database = openDatabase();

            ContentValues values = new ContentValues();
            values.put(PushMessageDbHelper.COLUMN_MARK_READ, 1);

            database.update(PushMessageDbHelper.TABLE_NAME, values,
                    PushMessageDbHelper.COLUMN_ID + "= ?",
                    new String[]{messageId});
        } catch (Exception e) {
            e.printStackTrace();
            CrashUtils.reportError(getClass().getSimpleName() + " markRead failed! " + e.getMessage());
        } finally {
            closeDatabase();
        }
    }

    /**
     * Marks every message in the group as read. The replierUid argument is matched against the
     * byReplierUid column, not the replierUid column, and the same holds for the other group
     * methods here.
     */
    public void markAllRead(String replierUid, String msgType) {
        try {
            database = openDatabase();

            ContentValues values = new ContentValues();
            values.put(PushMessageDbHelper.COLUMN_MARK_READ, 1);

            database.update(PushMessageDbHelper.TABLE_NAME, values,
                    PushMessageDbHelper.COLUMN_BY_REPLIER_UID + "=? and " +
                            PushMessageDbHelper.COLUMN_MSG_TYPE + "=? ",
                    new String[]{replierUid, msgType});
        } catch (Exception e) {
            e.printStackTrace();
            CrashUtils.reportError(getClass().getSimpleName() + " markAllRead failed! " + e.getMessage());
        } finally {
            closeDatabase();
        }
    }

    /**
     * Keyset paging by _id: a lastIndex of 0 returns the group's newest pageSize rows, and any
     * other value returns up to pageSize rows with a smaller _id, newest first. With ids 1 to 25
     * and pageSize 10, the first call gives 25 down to 16, passing 16 gives 15 down to 6, and
     * passing 6 gives 5 down to 1. Because _id is unique, no row appears on two pages.
     */
    public List<PushMsgBean> queryMessages(String replierUid, String msgType, int lastIndex, int pageSize) {
        Cursor cursor = null;
        List<PushMsgBean> msgList = new ArrayList<>();
        try {
            database = openDatabase();

            if (lastIndex == 0) {
                cursor = database.rawQuery("select * from " + PushMessageDbHelper.TABLE_NAME
                                + " where " + PushMessageDbHelper.COLUMN_BY_REPLIER_UID + "=? and "
                                + PushMessageDbHelper.COLUMN_MSG_TYPE + "=? " +
                                "order by " + PushMessageDbHelper.COLUMN_ID + " desc " +
                                "limit 0,? ",
                        new String[]{replierUid, msgType, String.valueOf(pageSize)});
            } else {
                cursor = database.rawQuery("select * from " + PushMessageDbHelper.TABLE_NAME
                                + " where " + PushMessageDbHelper.COLUMN_BY_REPLIER_UID + "=? and "
                                + PushMessageDbHelper.COLUMN_MSG_TYPE + "=? " +
                                "and " + PushMessageDbHelper.COLUMN_ID + "<? " +
                                "order by " + PushMessageDbHelper.COLUMN_ID + " desc " +
                                "limit 0,? ",
                        new String[]{replierUid, msgType, String.valueOf(lastIndex), String.valueOf(pageSize)});
            }

            // Returning here still runs the finally block, so the open count is released on this
            // path too.
            if (cursor == null) {
                return msgList;
            }
            // Every column, including _id and markRead, is copied into the bean as a string.
            while (cursor.moveToNext()) {
                PushMsgBean bean = new PushMsgBean();
                bean._id = cursor.getString(cursor.getColumnIndex(PushMessageDbHelper.COLUMN_ID));
                bean.msgType = cursor.getString(cursor.getColumnIndex(PushMessageDbHelper.COLUMN_MSG_TYPE));
                bean.timeStamp = cursor.getString(cursor.getColumnIndex(PushMessageDbHelper.COLUMN_TIME_STAMP));
                bean.replierNickName = cursor.getString(cursor.getColumnIndex(PushMessageDbHelper.COLUMN_REPLIER_NICK_NAME));
                bean.replierUid = cursor.getString(cursor.getColumnIndex(PushMessageDbHelper.COLUMN_REPLIER_UID));
                bean.replierHeadUrl = cursor.getString(cursor.getColumnIndex(PushMessageDbHelper.COLUMN_REPLIER_HEAD_URL));
                bean.byReplierUid = cursor.getString(cursor.getColumnIndex(PushMessageDbHelper.COLUMN_BY_REPLIER_UID));
                bean.recordId = cursor.getString(cursor.getColumnIndex(PushMessageDbHelper.COLUMN_RECORD_ID));
                bean.picUrl = cursor.getString(cursor.getColumnIndex(PushMessageDbHelper.COLUMN_PIC_URL));
                bean.commentContent = cursor.getString(cursor.getColumnIndex(PushMessageDbHelper.COLUMN_COMMENT_CONTENT));
                bean.markRead = cursor.getString(cursor.getColumnIndex(PushMessageDbHelper.COLUMN_MARK_READ));
                msgList.add(bean);
            }
        } catch (Exception e) {
            // An exception after some rows are mapped leaves them in msgList, so the caller
            // receives a partial page rather than an error.
            e.printStackTrace();
            CrashUtils.reportError(getClass().getSimpleName() + " queryPushMsg failed! " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            closeDatabase();
        }

        return msgList;
    }

    /**
     * Counts the group's rows by selecting them all and taking the cursor's row count; returns 0
     * on failure or when no row matches.
     */
    public int countMessages(String replierUid, String msgType) {
        int ret = 0;
        Cursor cursor = null;
        try {
            database = openDatabase();

            cursor = database.rawQuery("select * from " + PushMessageDbHelper.TABLE_NAME
                            + " where " + PushMessageDbHelper.COLUMN_BY_REPLIER_UID + "=? and "
                            + PushMessageDbHelper.COLUMN_MSG_TYPE + "=?",
                    new String[]{replierUid, msgType});

            if (cursor != null) {
                ret = cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashUtils.reportError(getClass().getSimpleName() + " getRecordCountWithMsgType failed! " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }

        return ret;
    }

    /**
     * Same count, limited to rows still holding the markRead value 0 that insertMessage writes;
     * markRead and markAllRead move rows out of this count by setting the value to 1.
     */
    public int countUnread(String replierUid, String msgType) {
        int ret = 0;
        Cursor cursor = null;
        try {
            database = openDatabase();

            cursor = database.rawQuery("select * from " + PushMessageDbHelper.TABLE_NAME
                            + " where " + PushMessageDbHelper.COLUMN_BY_REPLIER_UID + "=? and "
                            + PushMessageDbHelper.COLUMN_MSG_TYPE + "=?" +
                            " and " + PushMessageDbHelper.COLUMN_MARK_READ + "=0",
                    new String[]{replierUid, msgType});

            if (cursor != null) {
                ret = cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashUtils.reportError(getClass().getSimpleName() + " getNotReadRecordCountWithMsgType failed! " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }

        return ret;
    }

    /**
     * Deletes every message in the group, whether read or unread.
     */
    public void clearMessagesOfType(String replierUid, String msgType) {
        try {

            database = openDatabase();

            database.delete(PushMessageDbHelper.TABLE_NAME,
                    PushMessageDbHelper.COLUMN_BY_REPLIER_UID + "=? and " +
                            PushMessageDbHelper.COLUMN_MSG_TYPE + "=? ",
                    new String[]{replierUid, msgType});

        } catch (Exception e) {
            e.printStackTrace();
            CrashUtils.reportError(getClass().getSimpleName() + " clearUserMsgWithMsgtype failed! " + e.getMessage());
        } finally {
            closeDatabase();
        }
    }

    /**
     * Deletes the row only when both its _id and its byReplierUid match, so an id that belongs to
     * a different owner deletes nothing.
     */
    public void deleteMessage(String replierUid, String messageId) {
        try {
            database = openDatabase();
            database.delete(PushMessageDbHelper.TABLE_NAME,
                    PushMessageDbHelper.COLUMN_BY_REPLIER_UID + "=? and "
                            + PushMessageDbHelper.COLUMN_ID + "=? ",
                    new String[]{replierUid, messageId});
        } catch (Exception e) {
            e.printStackTrace();
            CrashUtils.reportError(getClass().getSimpleName() + " delUserMsg failed! " + e.getMessage());
        } finally {
            closeDatabase();
        }
    }
}
