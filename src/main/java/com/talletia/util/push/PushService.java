/*
 * Declares the push operations the app uses: start tracking, initialization, registration, click
 * handling, registration state, device token and aliases. PushServiceProxy implements it by
 * forwarding to a swappable delegate, which is UmengPushService by default.
 */
package com.talletia.util.push;

import android.app.Activity;
import android.content.Context;

import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.UHandler;
import com.umeng.message.UTrack;

public interface PushService {

    void onAppStart(Activity activity);

    void init(Context applicationContext);

    void register(IUmengRegisterCallback callback);

    void setClickHandler(UHandler handler);

    boolean isRegistered();

    String getDeviceToken();

    void setAlias(String userId, String type, UTrack.ICallBack callback);

    void addAlias(String alias, String type, UTrack.ICallBack callback);

    void deleteAlias(String alias, String type, UTrack.ICallBack callback);
}
