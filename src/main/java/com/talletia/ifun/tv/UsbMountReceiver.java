package com.talletia.ifun.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talletia.util.PreferenceStore;

/**
 * Keeps the mount path of the plugged-in USB drive as "uDiskPathString", where the TV's
 * copy-to-USB and save-image read it; removed again when the drive goes.
 */
public class UsbMountReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() == null) {
            return;
        }
        if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
            PreferenceStore.getInstance().putValue("uDiskPathString", intent.getData().getPath());
        } else {
            PreferenceStore.getInstance().remove("uDiskPathString");
        }
    }
}
