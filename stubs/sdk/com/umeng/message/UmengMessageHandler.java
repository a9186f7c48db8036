// Stand-in for Umeng push's arrival handler (com.umeng.message.UmengMessageHandler): notification or custom message.
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.umeng.message.entity.UMessage;

/** Shows notification messages in the status bar (a tap goes to the agent's click handler). */
public class UmengMessageHandler implements UHandler {
    static final String ACTION_CLICK = "com.umeng.message.stub.CLICK";
    private static int nextId = 1;

    public void handleMessage(Context context, UMessage message) {
        if ("custom".equals(message.display_type)) {
            dealWithCustomMessage(context, message);
        } else {
            dealWithNotificationMessage(context, message);
        }
    }

    public void dealWithNotificationMessage(Context context, UMessage message) {
        Notification n = getNotification(context, message);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(nextId++, n);
    }

    public void dealWithCustomMessage(Context context, UMessage message) {
    }

    public Notification getNotification(Context context, UMessage message) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel("umeng_push", "Push", NotificationManager.IMPORTANCE_DEFAULT));
            b = new Notification.Builder(context, "umeng_push");
        } else {
            b = new Notification.Builder(context);
        }
        Intent click = new Intent(ACTION_CLICK).setPackage(context.getPackageName()).putExtra("message", message.getRaw().toJSONString());
        int icon = context.getApplicationInfo().icon;
        return b.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(message.title).setContentText(message.text).setTicker(message.ticker).setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, nextId, click,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
    }
}
