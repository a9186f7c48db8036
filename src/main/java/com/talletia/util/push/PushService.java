package com.talletia.util.push;

import android.app.Activity;
import android.content.Context;

import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.UHandler;
import com.umeng.message.UTrack;

/**
 * Push operations the app relies on. PushServiceProxy forwards each call to an implementation, by
 * default UmengPushService, which can be swapped.
 */
public interface PushService {

    void onAppStart2(Activity activity);

    void init(Context applicationContext);

    void register2(IUmengRegisterCallback callback);

    void setClickHandler(UHandler handler);

    boolean isRegistered();

    String getDeviceToken();

    void setAlias2(String userId, String type, UTrack.ICallBack callback);

    void addAlias2(String alias, String type, UTrack.ICallBack callback);

    void deleteAlias2(String alias, String type, UTrack.ICallBack callback);
}
