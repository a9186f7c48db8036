/*
 * Handles the camera's new-picture and new-video broadcasts: it queries the content URI carried by
 * the intent and passes the resulting cursor, moved to its first row, to MediaServerManager as an
 * image or a video depending on the intent's action.
 */
package com.talletia.ifun.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.talletia.ifun.base.utils.Logger2;
import com.talletia.server.MediaServerManager;

/**
 * 调用系统相机事件回调的广播接收者
 *
 */
public class CameraBroadcastReceiver extends BroadcastReceiver {

    public static String newPictureAction = "android.hardware.action.NEW_PICTURE";

    public static String newVideoAction = "android.hardware.action.NEW_VIDEO";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.debug("=====DK", "调用系统相机拍照或录制视频后会回调该广播接收者");
        if (intent == null) {
            return;
        }
        Uri uri = intent.getData();
        Cursor cursor= context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (newPictureAction.equals(intent.getAction())) {
                MediaServerManager.getInstance().addImageFromCursor(cursor);
            } else if (newVideoAction.equals(intent.getAction())) {
                MediaServerManager.getInstance().addVideoFromCursor(cursor);
            }
            // Closed right after the handoff, so the cursor is only usable during that call.
            cursor.close();
        }
    }

}
