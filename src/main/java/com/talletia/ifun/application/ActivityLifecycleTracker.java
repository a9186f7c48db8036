/*
 * Follows the app's activities through the lifecycle callbacks to know whether the app is in the
 * foreground and which activity is on top. A counter of started activities marks the switch to the
 * foreground on the first start and to the background when the last one stops. On each switch to
 * the foreground with a logged-in user, it sends an async token refresh through the nested
 * TokenRefresher. That callback writes the new tokens into UserManager and registers a push alias,
 * or logs the user out on the ERROR_CODE_13007 result. The current activity name is static, so the
 * static query methods work from anywhere.
 */
package com.talletia.ifun.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.umeng.message.UTrack;
import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpErrorHandler;
import com.talletia.http.HttpCallback;
import com.talletia.http.HttpFacade;
import com.talletia.http.ResultCodes;
import com.talletia.ifun.activity.DLNAImagePlayActivity;
import com.talletia.ifun.activity.DLNAMusicPlayActivity;
import com.talletia.ifun.activity.DLNAVideoPlayActivity;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.bean.RefreshTokenBean;
import com.talletia.ifun.bean.UserInfoEntity;
import com.talletia.ifun.bean.httpobjs.HttpRefreshToken;
import com.talletia.ifun.manager.UserManager;
import com.talletia.util.push.PushServiceProxy;

import java.io.IOException;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks
{
    /**
     * Class name of the activity most recently started or resumed. It becomes empty once the app
     * goes to the background and is null before any activity starts.
     */
    private static String currentActivityName;
    private String logTag = "ifunlog";

    private int startedActivityCount = 0;
    private TokenRefresher tokenRefresher;

    public static String getCurrentActivityName()
    {
        return currentActivityName;
    }

    /**
     * True only while one of the three DLNA player activities is current; an empty or null name
     * gives false.
     */
    public static boolean isPlayerActivityShowing()
    {
        String currentActivityName = getCurrentActivityName();
        if (DLNAVideoPlayActivity.class.getName().equals(currentActivityName)
            || DLNAImagePlayActivity.class.getName().equals(currentActivityName)
            || DLNAMusicPlayActivity.class.getName().equals(currentActivityName))
        {
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {

    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        // The check runs before the increment, so it sees 0 only when no activity was started,
        // that is, when the app is coming to the foreground. For example, opening A (0 to 1)
        // refreshes, while B opening on top (1 to 2) does not.
        if (startedActivityCount == 0)
        {
            /**
             * 应用切到前台
             */
            if (UserManager.getInstance().isLoggedIn())
            {
                Logger2.debug(logTag, "调用刷新token接口");
                // Created once and reused for later refreshes.
                if (tokenRefresher == null)
                {
                    tokenRefresher = new TokenRefresher();
                }
                tokenRefresher.requestTokenRefresh();
            }
        }

        startedActivityCount++;
        currentActivityName = activity.getClass().getName();
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        currentActivityName = activity.getClass().getName();
    }

    @Override
    public void onActivityPaused(Activity activity)
    {

    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        startedActivityCount--;

        // Reaching 0 means no started activity remains. For example, with A and B started,
        // stopping A leaves 1 and stopping B reaches 0.
        if (startedActivityCount == 0)
        {
            /**
             * 应用推入后台
             */
            currentActivityName = "";
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {

    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {

    }

    private static class TokenRefresher extends HttpCallback
    {

        public TokenRefresher()
        {
            // Clears the error handler by passing null; onFailure below deals with failure codes.
            setErrorHandler((HttpErrorHandler) null);
        }

        public void requestTokenRefresh()
        {
            HttpFacade.postAsync(new HttpRefreshToken(), this);
        }

        public void saveRefreshedToken(RefreshTokenBean refreshTokenBean)
        {
            UserInfoEntity userInfoEntity = UserManager.getInstance().getUserInfo();
            if (userInfoEntity != null)
            {
                // Both tokens are replaced on the stored user info, then setUserInfo stores it
                // back.
                userInfoEntity.token = refreshTokenBean.getToken();
                userInfoEntity.refreshToken = refreshTokenBean.getRefreshToken();
                UserManager.getInstance().setUserInfo(userInfoEntity);
                if (!TextUtils.isEmpty(userInfoEntity.uid))
                {
                    if (!PushServiceProxy.getInstance().isRegistered())
                    {
                    }
                    // Binds the user's uid as a push alias of type "userid"; the callback only
                    // logs the result.
                    PushServiceProxy.getInstance().addAlias(userInfoEntity.uid, "userid", new UTrack.ICallBack()
                    {

                        @Override
                        public void onMessage(boolean b, String s)
                        {
                            Logger2.debug("pushlog", "Umeng push setAlias is success? " + b + " " + s);
                        }
                    });
                }
            }
        }

        @Override
        public void onSuccess(BaseHttpResultBean bean)
        {
            saveRefreshedToken((RefreshTokenBean)bean);
        }

        @Override
        public void onFailure(int i, @Nullable IOException e, String s)
        {
            // Only this result code logs the user out, and other failures leave the session as it
            // is.
            if (i == ResultCodes.ERROR_CODE_13007)
            {
                UserManager.getInstance().logout();
            }
        }
    }
}
