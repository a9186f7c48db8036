package com.talletia.ifun.base.utils;

import com.talletia.ifun.application.App;
import com.umeng.analytics.MobclickAgent;

/**
 * Reports handled errors to the analytics error log.
 */
public class CrashUtils {

    public static void reportError(String error) {
        MobclickAgent.reportError(App.getApplication(), error);
    }
}
