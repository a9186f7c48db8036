/*
 * Sends analytics events through StatisticsHelper with the application context, and tallies social
 * API calls by URL suffix in static counters.
 */
package com.talletia.util;

import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.statistics.StatisticsHelper;

import java.util.Map;

/**
 * Context-free analytics calls, handed on to StatisticsHelper with the application context.
 */
public class AnalyticsUtils {
    /**
     * The counters are static fields, so every ApiCallCounter instance adds to the same totals.
     */
    public static final ApiCallCounter apiCallCounter = new ApiCallCounter();

    public static void onEvent(String eventId) {
        StatisticsHelper.onEvent(App.getApplication(), eventId, null);
    }

    public static void onEventWithParams(String eventId, Map<String, String> params) {
        StatisticsHelper.onEventWithMap(App.getApplication(), eventId, null, params);
    }

    public static void onEventValue(String eventId, Map<String, String> params, int value) {
        StatisticsHelper.onEventWithParams(App.getApplication(), eventId, null, value, params);
    }

    /** Counts the social API calls of this run, reported once when the home screen ends. */
    public static class ApiCallCounter {
        public static int likeAddCount, likeCancelCount, commentPublishCount, commentDeleteCount,
                recordPublishCount, recordDeleteCount, userReportCount, commentReportCount,
                recordReportCount, spareCount;

        /**
         * url must not be null. The first matching suffix wins, and an unmatched URL changes
         * nothing. The record-publish branch matches any URL that ends in "/publish" and contains
         * "circle/record/", such as one ending "circle/record/photo/publish". A comment publish is
         * counted by its own earlier branch.
         */
        public void countApiCall(String url) {
            if (url.endsWith("circle/like/add")) {
                likeAddCount++;
            } else if (url.endsWith("circle/like/cancel")) {
                likeCancelCount++;
            } else if (url.endsWith("circle/comment/publish")) {
                commentPublishCount++;
            } else if (url.endsWith("circle/comment/delete")) {
                commentDeleteCount++;
            } else if (url.endsWith("circle/comment/report")) {
                commentReportCount++;
            } else if (url.endsWith("/publish") && url.contains("circle/record/")) {
                recordPublishCount++;
            } else if (url.endsWith("circle/record/delete")) {
                recordDeleteCount++;
            } else if (url.endsWith("circle/record/report")) {
                recordReportCount++;
            } else if (url.endsWith("user/report")) {
                userReportCount++;
            }
        }
    }
}
