/*
 * Stores and reads push-history records, as PushHistoryBean objects, in the push_history table
 * through one process-wide instance. Every public data method follows the same pattern:
 * openDatabase from BaseDao, one insert, delete or raw query, then closeDatabase in finally, so
 * the open count is released on every path. Exceptions are printed, sent to CrashUtils and
 * swallowed, so callers see -1 or a possibly empty list rather than an error. Listing pages
 * through rows by pushTime, newest first, and fromCursor turns the stored numeric codes back into
 * the bean's FromType, PushType and MediaType enums.
 */
package com.talletia.ifun.data.local.sqlite.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talletia.ifun.base.utils.CrashUtils;
import com.talletia.ifun.data.local.sqlite.PushHistoryDbHelper;
import com.talletia.ifun.data.local.sqlite.beans.PushHistoryBean;

import java.util.ArrayList;
import java.util.List;

public class PushHistoryDao extends BaseDao<PushHistoryDbHelper> {
    /**
     * volatile so that the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile PushHistoryDao instance;

    /**
     * Fetches the writable database up front without touching openCount; the first openDatabase
     * call still reassigns the field.
     */
    private PushHistoryDao(Context context) {
        helper = new PushHistoryDbHelper(context);
        database = helper.getWritableDatabase();
    }

    /**
     * Builds the instance once under the class lock; only the first caller's context reaches
     * PushHistoryDbHelper, and contexts passed on later calls are ignored.
     */
    public static PushHistoryDao getInstance(Context context) {
        if (instance == null) {
            synchronized (PushHistoryDao.class) {
                if (instance == null) {
                    instance = new PushHistoryDao(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns the new row's _id, or -1 when the insert fails or throws. A null item, or a null
     * fromType, pushType or mediaType, throws inside the try, so it is reported and yields -1
     * instead of propagating.
     */
    public long insertHistory(PushHistoryBean item) {
        long rowId = -1;
        try {

            database = openDatabase();

            ContentValues values = new ContentValues();
            values.put(PushHistoryDbHelper.COLUMN_USER_ID, item.getUserId());
            // Enums are stored as their numeric getType codes, which fromCursor compares against
            // when reading the row back.
            values.put(PushHistoryDbHelper.COLUMN_FROM_TYPE, item.getFromType().getType());
            values.put(PushHistoryDbHelper.COLUMN_PUSH_TYPE, item.getPushType().getType());
            values.put(PushHistoryDbHelper.COLUMN_FROM_DEVICE_ID, item.getFromDeviceId());
            values.put(PushHistoryDbHelper.COLUMN_TO_DEVICE_ID, item.getToDeviceId());
            values.put(PushHistoryDbHelper.COLUMN_PUSH_TIME, item.getPushTime());
            values.put(PushHistoryDbHelper.COLUMN_FILE_PATH, item.getFilePath());
            // The thumbnail path goes into the pushUrl column; fromCursor reads that column back
            // into thumbnailPath.
            values.put(PushHistoryDbHelper.COLUMN_PUSH_URL, item.getThumbnailPath());
            values.put(PushHistoryDbHelper.COLUMN_FILE_NAME, item.getFileName());
            values.put(PushHistoryDbHelper.COLUMN_FILE_SIZE, item.getFileSize());
            values.put(PushHistoryDbHelper.COLUMN_MEDIA_TYPE, item.getMediaType().getType());

            // Inserting Row
            rowId = database.insert(PushHistoryDbHelper.TABLE_NAME, null, values);

        } catch (Exception e) {
            e.printStackTrace();
            CrashUtils.reportError(getClass().getSimpleName() + " insertHistoryMsg failed! " + e.getMessage());
        } finally {
            // Runs even after an exception, balancing the openDatabase call so that the shared
            // database can close once every caller is done.
            closeDatabase();
        }

        return rowId;

    }

    /**
     * Chooses the scope by type: LOCAL_DLNA wipes every row of that type for all users, REMOTE_IM
     * wipes only the given user's rows of that type, and any other value, including null, deletes
     * nothing.
     */
    public void clearHistory(String userId, PushHistoryBean.PushType type) {
        if (type == PushHistoryBean.PushType.LOCAL_DLNA) {
            clearHistoryOfType(type);
        } else if (type == PushHistoryBean.PushType.REMOTE_IM) {
            clearUserHistory(userId, type);
        }
    }

    /**
     * Deletes every row whose pushType equals the type's code, whoever the user; a null type
     * throws inside the try and is reported.
     */
    public void clearHistoryOfType(PushHistoryBean.PushType type) {
        try {

            database = openDatabase();

            database.delete(PushHistoryDbHelper.TABLE_NAME, PushHistoryDbHelper.COLUMN_PUSH_TYPE + "=? ",
                    new String[]{String.valueOf(type.getType())});

        } catch (Exception e) {
            e.printStackTrace();
            CrashUtils.reportError(getClass().getSimpleName() + " clearAllMsg failed! " + e.getMessage());
        } finally {
            closeDatabase();
        }
    }

    /**
     * Deletes rows only where both userId and pushType match; rows of the same type that belong to
     * other users remain.
     */
    public void clearUserHistory(String userId, PushHistoryBean.PushType type) {
        try {

            database = openDatabase();

            database.delete(PushHistoryDbHelper.TABLE_NAME,
                    PushHistoryDbHelper.COLUMN_USER_ID + "=? and " +
                            PushHistoryDbHelper.COLUMN_PUSH_TYPE + "=?",
                    new String[]{userId, String.valueOf(type.getType())});

        } catch (Exception e) {
            e.printStackTrace();
            CrashUtils.reportError(getClass().getSimpleName() + " clearAllMsg failed! " + e.getMessage());
        } finally {
            closeDatabase();
        }
    }

    /**
     * Routes to the same scopes as clearHistory: LOCAL_DLNA lists all users' rows, REMOTE_IM lists
     * only the given user's rows. A REMOTE_IM request with a null userId, or any other type, gives
     * an empty list, so the result is never null. startTime and pageSize are passed through
     * unchanged.
     */
    public List<PushHistoryBean> queryHistory(String userId, PushHistoryBean.PushType type, long startTime, int pageSize) {
        List<PushHistoryBean> list = null;
        if (type == PushHistoryBean.PushType.LOCAL_DLNA) {
            list = queryLocalHistory(type, startTime, pageSize);
        } else if (type == PushHistoryBean.PushType.REMOTE_IM) {
            if (userId != null) {
                list = queryUserHistory(userId, type, startTime, pageSize);
            }
        }

        if (list == null) {
            list = new ArrayList<>();
        }

        return list;
    }

    /**
     * Keyset paging by pushTime: a startTime of 0 returns the newest pageSize rows, and any other
     * value returns up to pageSize rows whose pushTime is below it, newest first. With pageSize
     * 20, a first call with 0 gives the 20 newest rows; passing the last row's pushTime then gives
     * the next 20 older ones. The comparison is strict, so rows sharing that exact pushTime with
     * the last row are not returned on the next page.
     */
    public List<PushHistoryBean> queryLocalHistory(PushHistoryBean.PushType type, long startTime, int pageSize) {
        Cursor cursor = null;
        List<PushHistoryBean> msgList = new ArrayList<>();
        try {
            database = openDatabase();

            StringBuffer sql = new StringBuffer();

            if (startTime == 0) {
                // limit 0,? skips no rows and binds pageSize as the maximum row count.
                sql.append("select * from ")
                        .append(PushHistoryDbHelper.TABLE_NAME)
                        .append(" where ")
                        .append(PushHistoryDbHelper.COLUMN_PUSH_TYPE)
                        .append(" =? ")
                        .append("order by ")
                        .append(PushHistoryDbHelper.COLUMN_PUSH_TIME)
                        .append(" desc limit 0,? ");

                cursor = database.rawQuery(sql.toString(),
                        new String[]{String.valueOf(type.getType()), String.valueOf(pageSize)});
            } else {
                sql.append("select * from ")
                        .append(PushHistoryDbHelper.TABLE_NAME)
                        .append(" where ")
                        .append(PushHistoryDbHelper.COLUMN_PUSH_TYPE)
                        .append(" =? ")
                        .append(" and ")
                        .append(PushHistoryDbHelper.COLUMN_PUSH_TIME)
                        .append("<? ")
                        .append("order by ")
                        .append(PushHistoryDbHelper.COLUMN_PUSH_TIME)
                        .append(" desc limit 0,? ");

                cursor = database.rawQuery(sql.toString(),
                        new String[]{String.valueOf(type.getType()), String.valueOf(startTime), String.valueOf(pageSize)});
            }

            // Returning here still runs the finally block, so the open count is released on this
            // path too.
            if (cursor == null) {
                return msgList;
            }
            // Each row becomes one bean in cursor order, which keeps the query's newest-first
            // ordering.
            while (cursor.moveToNext()) {
                PushHistoryBean bean = fromCursor(cursor);
                msgList.add(bean);
            }
        } catch (Exception e) {
            // An exception after some rows are mapped leaves them in msgList, so the caller
            // receives a partial page rather than an error.
            e.printStackTrace();
            CrashUtils.reportError(getClass().getSimpleName() + " queryPushHistory failed! " + e.getMessage());
        } finally {
            // The cursor is closed before closeDatabase so it is released while its database is
            // still open.
            if (cursor != null) {
                cursor.close();
            }

            closeDatabase();
        }

        return msgList;
    }

    /**
     * Same paging as queryLocalHistory, with an added userId filter so that only this user's rows
     * of the type are listed. A startTime of 0 returns the newest pageSize rows; any other value
     * returns only rows whose pushTime is below startTime.
     */
    public List<PushHistoryBean> queryUserHistory(String userId, PushHistoryBean.PushType type, long startTime, int pageSize) {
        Cursor cursor = null;
        List<PushHistoryBean> msgList = new ArrayList<>();
        try {
            database = openDatabase();

            StringBuffer sql = new StringBuffer();

            if (startTime == 0) {
                sql.append("select * from ")
                        .append(PushHistoryDbHelper.TABLE_NAME)
                        .append(" where ")
                        .append(PushHistoryDbHelper.COLUMN_USER_ID)
                        .append(" =? ")
                        .append(" and ")
                        .append(PushHistoryDbHelper.COLUMN_PUSH_TYPE)
                        .append("=? ")
                        .append("order by ")
                        .append(PushHistoryDbHelper.COLUMN_PUSH_TIME)
                        .append(" desc limit 0,? ");

                cursor = database.rawQuery(sql.toString(),
                        new String[]{userId, String.valueOf(type.getType()), String.valueOf(pageSize)});
            } else {
                sql.append("select * from ")
                        .append(PushHistoryDbHelper.TABLE_NAME)
                        .append(" where ")
                        .append(PushHistoryDbHelper.COLUMN_USER_ID)
                        .append(" =? ")
                        .append(" and ")
                        .append(PushHistoryDbHelper.COLUMN_PUSH_TYPE)
                        .append("=? ")
                        .append(" and ")
                        .append(PushHistoryDbHelper.COLUMN_PUSH_TIME)
                        .append("<? ")
                        .append("order by ")
                        .append(PushHistoryDbHelper.COLUMN_PUSH_TIME)
                        .append(" desc limit 0,? ");

                // Arguments bind in placeholder order: userId, type code, startTime, pageSize;
                // reordering the where clause means reordering this array to match.
                cursor = database.rawQuery(sql.toString(),
                        new String[]{userId, String.valueOf(type.getType()), String.valueOf(startTime), String.valueOf(pageSize)});
            }

            if (cursor == null) {
                return msgList;
            }
            while (cursor.moveToNext()) {
                PushHistoryBean bean = fromCursor(cursor);
                msgList.add(bean);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashUtils.reportError(getClass().getSimpleName() + " queryPushHistory failed! " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            closeDatabase();
        }

        return msgList;
    }

    /**
     * Builds a bean from the cursor's current row; the caller positions the cursor and closes it.
     * Codes are matched against each enum's getType value. A fromType or pushType code that
     * matches none means the setter is not called, while an unknown mediaType code falls back to
     * OTHER. The _id is read as a string into rowId, the same string form that deleteHistory
     * matches against _id.
     */
    private PushHistoryBean fromCursor(Cursor cursor) {
        PushHistoryBean bean = new PushHistoryBean();

        bean.setRowId(cursor.getString(cursor.getColumnIndex(PushHistoryDbHelper.COLUMN_ID)));
        bean.setUserId(cursor.getString(cursor.getColumnIndex(PushHistoryDbHelper.COLUMN_USER_ID)));

        if (PushHistoryBean.FromType.LOCAL_SOURCE.getType() == cursor.getInt(cursor.getColumnIndex(PushHistoryDbHelper.COLUMN_FROM_TYPE))) {
            bean.setFromType(PushHistoryBean.FromType.LOCAL_SOURCE);
        } else if (PushHistoryBean.FromType.DMS_SOURCE.getType() == cursor.getInt(cursor.getColumnIndex(PushHistoryDbHelper.COLUMN_FROM_TYPE))) {
            bean.setFromType(PushHistoryBean.FromType.DMS_SOURCE);
        } else if (PushHistoryBean.FromType.OSS_SOURCE.getType() == cursor.getInt(cursor.getColumnIndex(PushHistoryDbHelper.COLUMN_FROM_TYPE))) {
            bean.setFromType(PushHistoryBean.FromType.OSS_SOURCE);
        }

        if (PushHistoryBean.PushType.LOCAL_DLNA.getType() == cursor.getInt(cursor.getColumnIndex(PushHistoryDbHelper.COLUMN_PUSH_TYPE))) {
            bean.setPushType(PushHistoryBean.PushType.LOCAL_DLNA);
        } else if (PushHistoryBean.PushType.REMOTE_IM.getType() == cursor.getInt(cursor.getColumnIndex(PushHistoryDbHelper.COLUMN_PUSH_TYPE))) {
            bean.setPushType(PushHistoryBean.PushType.REMOTE_IM);
        }

        bean.setFromDeviceId(cursor.getString(cursor.getColumnIndex(PushHistoryDbHelper.COLUMN_FROM_DEVICE_ID)));
        bean.setToDeviceId(cursor.getString(cursor.getColumnIndex(PushHistoryDbHelper.COLUMN_TO_DEVICE_ID)));
        bean.setPushTime(cursor.getLong(cursor.getColumnIndex(PushHistoryDbHelper.COLUMN_PUSH_TIME)));
        bean.setFilePath(cursor.getString(cursor.getColumnIndex(PushHistoryDbHelper.COLUMN_FILE_PATH)));
        bean.setThumbnailPath(cursor.getString(cursor.getColumnIndex(PushHistoryDbHelper.COLUMN_PUSH_URL)));
        bean.setFileName(cursor.getString(cursor.getColumnIndex(PushHistoryDbHelper.COLUMN_FILE_NAME)));
        bean.setFileSize(cursor.getLong(cursor.getColumnIndex(PushHistoryDbHelper.COLUMN_FILE_SIZE)));

        if (PushHistoryBean.MediaType.IMAGE.getType() == cursor.getInt(cursor.getColumnIndex(PushHistoryDbHelper.COLUMN_MEDIA_TYPE))) {
            bean.setMediaType(PushHistoryBean.MediaType.IMAGE);
        } else if (PushHistoryBean.MediaType.VIDEO.getType() == cursor.getInt(cursor.getColumnIndex(PushHistoryDbHelper.COLUMN_MEDIA_TYPE))) {
            bean.setMediaType(PushHistoryBean.MediaType.VIDEO);
        } else if (PushHistoryBean.MediaType.AUDIO.getType() == cursor.getInt(cursor.getColumnIndex(PushHistoryDbHelper.COLUMN_MEDIA_TYPE))) {
            bean.setMediaType(PushHistoryBean.MediaType.AUDIO);
        } else {
            bean.setMediaType(PushHistoryBean.MediaType.OTHER);
        }

        return bean;
    }

    /**
     * Deletes the single row whose _id equals id; an id that matches no row deletes nothing and
     * raises no error.
     */
    public void deleteHistory(String id) {
        try {
            database = openDatabase();
            database.delete(PushHistoryDbHelper.TABLE_NAME, PushHistoryDbHelper.COLUMN_ID + "=?",
                    new String[]{id});
        } catch (Exception e) {
            e.printStackTrace();
            CrashUtils.reportError(getClass().getSimpleName() + " deleteData failed! " + e.getMessage());
        } finally {
            closeDatabase();
        }
    }
}
