// Stand-in for Umeng push's notification tap handler (com.umeng.message.UmengNotificationClickHandler): acts on after_open.
package com.umeng.message;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler implements UHandler {
    public void handleMessage(Context context, UMessage message) {
        String open = message.after_open == null ? "" : message.after_open;
        switch (open) {
            case "go_url": openUrl(context, message); break;
            case "go_activity": openActivity(context, message); break;
            case "go_custom": dealWithCustomAction(context, message); break;
            default: launchApp(context, message); break;
        }
    }

    public void launchApp(Context context, UMessage message) {
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (i != null) {
            context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public void openUrl(Context context, UMessage message) {
        if (!TextUtils.isEmpty(message.url)) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(message.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public void openActivity(Context context, UMessage message) {
        if (!TextUtils.isEmpty(message.activity)) {
            context.startActivity(new Intent().setClassName(context, message.activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public void dealWithCustomAction(Context context, UMessage message) {
    }
}
