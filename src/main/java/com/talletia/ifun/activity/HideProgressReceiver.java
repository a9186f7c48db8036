/*
 * Receiver that holds SetActivity weakly and, on any broadcast it gets, hides that screen's
 * progressBar by reading the package-visible field directly.
 */
package com.talletia.ifun.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Hides SetActivity's update-check progress bar when "hideProgressBar" is broadcast.
 */
class HideProgressReceiver extends BroadcastReceiver {
    private final WeakReference<SetActivity> activity;

    HideProgressReceiver(SetActivity activity) {
        this.activity = new WeakReference<>(activity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SetActivity setActivity = activity.get();
        // Nothing happens if the screen is gone or its bar has not been set yet.
        if (setActivity != null && setActivity.progressBar != null) {
            setActivity.progressBar.setVisibility(View.GONE);
        }
    }
}
