/*
 * Compares the device's API level with a given level, with a shortcut for KitKat and later.
 */
package com.talletia.ifun.view.handygridview.utils;

import android.os.Build;

/**
 * 系统版本相关
 *
 */
public class VersionUtils {

  public static boolean isSdkAtLeast(int apiLevel) {
    return Build.VERSION.SDK_INT >= apiLevel;
  }

  public static boolean isKitKatOrLater() {
    return isSdkAtLeast(Build.VERSION_CODES.KITKAT); // API 19
  }

}
