package com.talletia.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.FileUtil;
import com.talletia.ifun.base.utils.NetUtil;
import com.talletia.ifun.base.utils.statistics.StatisticsHelper;
import com.talletia.ifun.application.App;

import java.io.File;

/**
 * Older helper names of the settings screens, handed on to CommonUtils, NetUtil, FileUtil and
 * StatisticsHelper.
 */
public class CommonUtil {

    public static boolean isNetworkAvailable(Context context) {
        return NetUtil.isNetworkAvailable(context);
    }

    public static int dip2px(Context context, float dp) {
        return CommonUtils.dpToPx(context, dp);
    }

    public static boolean isOpAllowed(Context context, String op) {
        return CommonUtils.isAppOpAllowed(context, op);
    }

    public static boolean checkOpPermission(Context context, String op) {
        return CommonUtils.isAppOpAllowed(context, op);
    }

    public static int getFreeSpace(String path) {
        return CommonUtils.getAvailableSpaceMb(path);
    }

    public static long getFolderSize(File dir) {
        return FileUtil.getFolderSize(dir);
    }

    public static void deleteFiles(File dir) {
        FileUtil.deleteRecursively(dir);
    }

    public static void trackEvent(Context context, String eventId) {
        StatisticsHelper.onEvent(context, eventId, null);
    }

    /** A dimension resource value (already in pixels) as an int size. */
    public static int scaleDimension(Context context, float dimension) {
        return (int) dimension;
    }

    /** The app's external files folder of the given name. */
    public static String getDirPath(Context context, String name) {
        File dir = context.getExternalFilesDir(name);
        return dir == null ? null : dir.getAbsolutePath();
    }

    /** The phone number of this device, or null when it cannot be read. */
    public static String getLocalMobile() {
        try {
            return ((TelephonyManager) App.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }
}
