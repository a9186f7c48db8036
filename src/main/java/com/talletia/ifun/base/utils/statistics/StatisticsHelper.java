/*
 * Thin static wrapper over StatService from the com.baidu.mobstat analytics library: each method
 * forwards its arguments, so callers never touch the library directly. Event counting goes through
 * onEventWithParams, and onEventWithMap fixes the count at 1. recordException reports a throwable
 * twice, once through the library's own exception call and once as an "exception" event. Page and
 * event timing come in start/end pairs that callers match by name.
 */
package com.talletia.ifun.base.utils.statistics;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.baidu.mobstat.StatService;

import java.util.HashMap;
import java.util.Map;

/**
 * 百度移动统计sdk 工具类
 *
 */

public class StatisticsHelper {

    /**
     * Event id used by recordException; the label sent with it is the OS release string, not a
     * page name.
     */
    public static final String EXCEPTION_EVENT = "exception";

    /**
     * 初始化自动采集功能
     *
     * @param context
     */
    public static void initAutoTrace(Context context) {
        StatService.autoTrace(context, true, false);
        StatService.setOn(context, 16);
    }

    /**
     * @param context
     * @param eventId
     * @param label
     * @param count
     * @param hashMap 自定义事件属性，key-value
     */
    public static void onEventWithParams(Context context, String eventId, String label, int count, Map<String, String> hashMap) {
        StatService.onEvent(context, eventId, label, count, hashMap);
    }

    /**
     * 统计每个事件发生的次数
     *
     * @param context
     * @param eventId 自定事件标识id
     * @param label   所统计页面、事件、按钮名称等
     * @param hashMap 自定义事件属性，key-value
     */
    public static void onEventWithMap(Context context, String eventId, String label, Map<String, String> hashMap) {
        // Count is fixed at 1, so each call records a single occurrence.
        onEventWithParams(context, eventId, label, 1, hashMap);
    }

    /**
     * @param context
     * @param eventId 自定事件标识id
     * @param label   所统计页面、事件、按钮名称等
     */
    public static void onEvent(Context context, String eventId, String label) {
        StatService.onEvent(context, eventId, label);
    }

    /**
     * @param context
     * @param eventId
     * @param label
     * @param count
     */
    public static void onEventWithCount(Context context, String eventId, String label, int count) {
        StatService.onEvent(context, eventId, label, count);
    }

    /**
     * Writes the library's test device id to logcat under the StatisticsHelper tag.
     */
    public static void logTestDeviceId(Context context) {
        Log.d("StatisticsHelper", "Test DeviceId : " + StatService.getTestDeviceId(context));
    }

    public static void onPageStart(Context context, String pageName) {
        StatService.onPageStart(context, pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        StatService.onPageEnd(context, pageName);
    }

    public static void onEventStart(Context context, String eventId, String label) {
        StatService.onEventStart(context, eventId, label);
    }

    public static void onEventEnd(Context context, String eventId, String label) {
        StatService.onEventEnd(context, eventId, label);
    }

    /**
     * A null ex still produces an event, with errorMsg "null"; a throwable without a message puts
     * a null value into the map, since getMessage returns null.
     */
    public static void recordException(Context context, Throwable ex) {
        StatService.recordException(context, ex);
        Map<String, String> eventProps = new HashMap<>();
        eventProps.put("errorMsg", ex == null ? "null" : ex.getMessage());
        // The label is Build.VERSION.RELEASE, e.g. "10", so exception events are grouped by
        // Android version.
        onEventWithMap(context, EXCEPTION_EVENT, Build.VERSION.RELEASE, eventProps);
    }

}
