/*
 * Looks up running services and processes by name through ActivityManager, and measures the
 * download rate from TrafficStats. The rate keeps its previous sample in static fields, so all
 * callers share one measurement window.
 */
package com.beldevia.pocketbox.util;

import android.app.ActivityManager;
import android.content.Context;
import android.net.TrafficStats;

/**
 * Process, service and network helpers of the renderer side.
 */
public class CommonUtil {
    private static long lastRxBytes = -1;
    private static long lastTime;

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on the full class name of each running service.
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isProcessRunning(Context context, String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses can return null, which is treated as no match.
        java.util.List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo info : list) {
                if (processName.equals(info.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Download speed in KB/s since the previous call (0 on the first call).
     */
    public static synchronized double getSysNetworkDownloadSpeed() {
        long rx = TrafficStats.getTotalRxBytes();
        long now = System.currentTimeMillis();
        double speed = 0;
        // The speed is 0 on the first call, when the byte counter went backwards, when
        // TrafficStats reports -1 because the counter is unsupported, or when no milliseconds have
        // passed.
        if (lastRxBytes >= 0 && rx >= lastRxBytes && now > lastTime) {
            // Bytes × 1000 / 1024 / ms gives KB/s; for example, 512000 bytes over 2000 ms gives
            // 512000000 / 1024 / 2000 = 250.
            speed = (rx - lastRxBytes) * 1000.0 / 1024 / (now - lastTime);
        }
        // The sample is stored even when the speed is 0, so the next call measures from this
        // moment.
        lastRxBytes = rx;
        lastTime = now;
        return speed;
    }
}
