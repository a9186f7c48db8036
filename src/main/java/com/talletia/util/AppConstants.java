package com.talletia.util;

import android.os.Build;

/**
 * App-wide values.
 */
public class AppConstants {

    /** The name this device shows to others until the user sets one (the model name). */
    public static String getDeviceName() {
        return Build.MODEL;
    }
}
