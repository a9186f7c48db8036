// Stand-in for the Alibaba IM SDK's entry point (com.alibaba.mobileim.YWAPI): one IM core per user id.
package com.alibaba.mobileim;

import android.app.Application;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class YWAPI {
    private static final Map<String, YWIMCore> CORES = new ConcurrentHashMap<>();
    private static Application application;

    public static void init(Application app, String appKey) {
        application = app;
    }

    public static YWIMCore createIMCore(String userId, String appKey) {
        return CORES.computeIfAbsent(userId, id -> new YWIMCore(id, appKey));
    }

    public static void enableSDKLogOutput(boolean enable) {
    }
}
