package com.talletia.ifun.scan;

import android.app.Activity;
import android.content.DialogInterface;

/** Closes the scanner when the camera error dialog is confirmed or cancelled. */
final class CameraErrorListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    private final Activity activity;

    CameraErrorListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
