/*
 * Turns request failures into user-facing Chinese messages and handles the expired-login result
 * code. Callers get one shared, lazily created instance from getInstance. mapErrorMessage only
 * picks the message text. interceptError does the side effects (logout and opening the login
 * screen) and reports whether it consumed the error.
 */
package com.talletia.http;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.talletia.ifun.activity.newlogin.LoginNewActivity;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.activitystack.ActivityStack;
import com.talletia.ifun.base.utils.CrashUtils;
import com.talletia.ifun.manager.UserManager;

import java.io.IOException;

public class HttpErrorHandler2 implements HttpErrorHandler {
    private static volatile HttpErrorHandler2 instance;

    /**
     * Double-checked locking: the volatile field makes sure other threads see a fully built
     * instance, and the lock is taken only while the field is still null.
     */
    public static HttpErrorHandler2 getInstance() {
        if (instance  == null) {
            synchronized (HttpErrorHandler2.class) {
                if (instance == null) {
                    instance = new HttpErrorHandler2();
                }
            }
        }

        return instance;
    }

    @Override
    public String mapErrorMessage(int resultCode, @Nullable IOException e, String info) {
        // Any IOException wins over the result code, so a transport failure always shows the
        // network message. Codes other than the two listed return the caller's info unchanged.
        if (e != null) {
            info = "网络请求失败,请检查网络";
        } else {
            switch (resultCode) {
                case ResultCodes.ERROR_CODE_10004:
                    info = "未知错误，请稍后重试";
                    break;

                case ResultCodes.ERROR_CODE_13007:
                    info = "登录过期，请重新登录";
                    break;

                default:
            }
        }

        return info;
    }

    @Override
    public boolean interceptError(int resultCode, @Nullable IOException e, String info) {
        boolean result = false;

        // 13007: token expired, log out and open the login screen
        if (resultCode == ResultCodes.ERROR_CODE_13007) {
            CrashUtils.reportError("token is out of time");
            UserManager.getInstance().logout();

            // With no activity on the stack, the launch goes through the application context.
            // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a
            // non-activity context.
            Activity resumeActivity = ActivityStack.getInstance().getTopActivity();
            if (resumeActivity == null) {
                Intent intent = new Intent();
                intent.setClass(App.getApplication(), LoginNewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getApplication().startActivity(intent);
            } else {
                resumeActivity.startActivity(new Intent(resumeActivity, LoginNewActivity.class));
            }

            // Only code 13007 is reported as handled; every other code returns false with no side
            // effects.
            result = true;
        }

        return result;
    }
}
