package com.talletia.util;

import android.os.Build;

/**
 * TV-side runtime flags: whether the photo viewer is showing and whether pushed photos are kept
 * when the overlay is cancelled.
 */
public class AppConfig {
    public static boolean imageShowing = false;
    public static boolean keepRemoteImages = false;

    public static String getDeviceName() {
        return Build.MODEL;
    }
}
