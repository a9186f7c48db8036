/*
 * Stateless static helpers built on a Context. They cover display sizes and dp conversion, the
 * soft keyboard, dialogs, the clipboard, app ops and package version data. They also launch other
 * apps or system screens and report free storage. Package lookups go through PackageManager and
 * turn a missing package into an empty PackageInfo or false instead of an exception.
 */
package com.talletia.ifun.base.utils;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Screen, input, package and storage helpers.
 */
public class CommonUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 rounds to the nearest pixel before the cast, e.g. 3dp at density 1.5 gives
        // 4.5 + 0.5, so 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the system dimension by name; an id of 0 means it is absent, and the height is
        // then 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static boolean isListEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static void hideSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A null view has no window token, so the call is skipped.
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftInput(Context context, View view) {
        // Focus is requested first because the input method shows for the focused view.
        view.requestFocus();
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Whether the app op (e.g. "android:camera") is allowed for this app. */
    public static boolean isAppOpAllowed(Context context, String op) {
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts; ignored, errored and default modes all return false.
        return ops.checkOpNoThrow(op, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // An empty PackageInfo gives the two getters below a null versionName and a
            // versionCode of 0.
            return new PackageInfo();
        }
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }

    /** The non-empty parts of text split at separator; an empty list for null text. */
    public static List<String> splitNonEmpty(String separator, String text) {
        List<String> parts = new ArrayList<>();
        // TextUtils.split treats separator as a regular expression. Empty pieces from leading,
        // doubled or trailing separators are dropped, e.g. ",a,,b" with "," yields [a, b].
        if (!TextUtils.isEmpty(text)) {
            for (String part : TextUtils.split(text, separator)) {
                if (!part.isEmpty()) {
                    parts.add(part);
                }
            }
        }
        return parts;
    }

    public static void setWindowAlpha(Activity activity, float alpha) {
        // The attributes object is changed and then written back with setAttributes, which is what
        // applies the new alpha.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // A package without a launcher entry gives a null intent, and then nothing is started.
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /** Opens the QQ app's page for joining the group with key; false when QQ cannot open it. */
    public static boolean openQqQrCode(Context context, String key) {
        // The join-page URL carrying key is encoded as a single query value of the QQ scheme URL.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url="
                + Uri.encode("http://qm.qq.com/cgi-bin/qm/qr?from=app&p=android&k=" + key)));
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static void openAppSettings(Context context) {
        // Opens the system details screen for this app's own package.
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null)));
    }

    /** Free space in MB at path, or -1 when the path cannot be read. */
    public static int getAvailableSpaceMb(String path) {
        try {
            StatFs stat = new StatFs(path);
            // Integer division rounds down, e.g. 1.5MB free reads as 1; StatFs throws
            // IllegalArgumentException for a path it cannot read, hence the -1.
            return (int) (stat.getAvailableBytes() / (1024 * 1024));
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }
}
