// Stand-in for the Alibaba IM SDK's process utility (com.alibaba.wxlib.util.SysUtil): one process, always the main one.
package com.alibaba.wxlib.util;

import android.app.Application;
import android.content.Context;

public class SysUtil {
    private static Application application;

    public static void setApplication(Application app) {
        application = app;
    }

    public static boolean isTCMSServiceProcess(Context context) {
        return false;
    }

    public static boolean isMainProcess() {
        return true;
    }
}
