/*
 * Provides a single shared entry point for push calls. Each PushService method forwards its
 * arguments unchanged to the current delegate. The delegate starts as a new UmengPushService and
 * can be swapped with setDelegate. Besides the shared instance, that delegate is the proxy's only
 * state.
 */
package com.talletia.util.push;

import android.app.Activity;
import android.content.Context;

import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.UHandler;
import com.umeng.message.UTrack;

public class PushServiceProxy implements PushService {

    private static volatile PushServiceProxy instance;

    private PushService delegate = new UmengPushService();

    /**
     * Double-checked locking on the class, together with the volatile field, makes concurrent
     * first calls create just one proxy.
     */
    public static PushServiceProxy getInstance() {
        if (instance == null) {
            synchronized (PushServiceProxy.class) {
                if (instance == null) {
                    instance = new PushServiceProxy();
                }
            }
        }
        return instance;
    }

    /**
     * The swap affects every call made after it, and state held by the old delegate, such as
     * registration, is not carried over. A null delegate makes the later forwarding calls throw
     * NullPointerException.
     */
    public void setDelegate(PushService delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onAppStart(Activity activity) {
        delegate.onAppStart(activity);
    }

    @Override
    public void register(IUmengRegisterCallback callback) {
        delegate.register(callback);
    }

    @Override
    public void init(Context applicationContext) {
        delegate.init(applicationContext);
    }

    @Override
    public boolean isRegistered() {
        return delegate.isRegistered();
    }

    @Override
    public String getDeviceToken() {
        return delegate.getDeviceToken();
    }

    @Override
    public void setAlias(String userId, String type, UTrack.ICallBack callback) {
        delegate.setAlias(userId, type, callback);
    }

    @Override
    public void addAlias(String alias, String type, UTrack.ICallBack callback) {
        delegate.addAlias(alias, type, callback);
    }

    @Override
    public void deleteAlias(String alias, String type, UTrack.ICallBack callback) {
        delegate.deleteAlias(alias, type, callback);
    }

    @Override
    public void setClickHandler(UHandler handler) {
        delegate.setClickHandler(handler);
    }
}
