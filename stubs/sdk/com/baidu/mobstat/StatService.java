// Stand-in for Baidu mobstat StatService: every call is accepted, nothing is recorded or sent.
package com.baidu.mobstat;

import android.content.Context;

import java.util.Map;

public class StatService {
    public static void autoTrace(Context context, boolean autoTrace, boolean autoTraceWebview) {
    }

    public static void setOn(Context context, int flags) {
    }

    public static void setForTv(Context context, boolean forTv) {
    }

    public static void onEvent(Context context, String eventId, String label) {
    }

    public static void onEvent(Context context, String eventId, String label, int count) {
    }

    public static void onEvent(Context context, String eventId, String label, int count, Map<String, String> attributes) {
    }

    public static void onEventStart(Context context, String eventId, String label) {
    }

    public static void onEventEnd(Context context, String eventId, String label) {
    }

    public static void onPageStart(Context context, String page) {
    }

    public static void onPageEnd(Context context, String page) {
    }

    public static void recordException(Context context, Throwable ex) {
    }

    /** No statistics service here, so there is no test device id. */
    public static String getTestDeviceId(Context context) {
        return "";
    }
}
