/*
 * Asks the server whether the current user id from CommonUtils.getUserId() is registered, then
 * caches the answer in a lazily created singleton. checkMacRegister posts an async request and, on
 * success, records the result and reports it through the callback. A failed request or an empty id
 * calls onError without caching, so the next call asks the server again. getRegisterState reads
 * the cached flags synchronously and returns ERROR until a check has succeeded.
 */
package com.talletia.ifun.model;

import android.support.annotation.Nullable;

import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpCallback;
import com.talletia.http.HttpFacade;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.bean.MACIsRegisterResultBean;
import com.talletia.ifun.bean.httpobjs.HttpMacIsRegister;
import com.talletia.util.CommonUtils;

import java.io.IOException;

public class MacIsRegisterModelImpl {
public enum MacRegisterState{
    REGISTER, UN_REGISTER, ERROR
}

    /**
     * Set only after a successful response, so isRegistered means nothing while this is false.
     */
    private boolean hasChecked;
    private boolean isRegistered;
    private static volatile MacIsRegisterModelImpl instance;

    private MacIsRegisterModelImpl() {
    }

    /**
     * Double-checked locking: the volatile field makes other threads see a fully built instance
     * once it is non-null.
     */
    public static MacIsRegisterModelImpl getInstance() {
        if (instance == null) {
            synchronized (MacIsRegisterModelImpl.class) {
                if (instance == null) {
                    instance = new MacIsRegisterModelImpl();
                }
            }
        }
        return instance;
    }

    public void checkMacRegister(final MacRegisterCallback callback){
        // A null callback returns before any request, so the cache stays unfilled.
        if (callback == null) return;
        final String deviceInfo = CommonUtils.getUserId();
        if(hasChecked){//已经检查过
            callback.onResult(deviceInfo, isRegistered);
            return;
        }

            // An empty id sends no request and goes straight to onError.
            if(!deviceInfo.isEmpty()){
                HttpMacIsRegister httpMacIsRegister = new HttpMacIsRegister();
                httpMacIsRegister.setDeviceInfo(deviceInfo);
                HttpFacade.postAsync(httpMacIsRegister, new HttpCallback() {
                    @Override
                    public void onSuccess(BaseHttpResultBean data) {
                        onRegisterResult((MACIsRegisterResultBean) data);
                    }

                    @Override
                    public void onFailure(int i, @Nullable IOException e, String s) {
                        Logger2.debug("zyf", deviceInfo + " mac fail " +s);
                        callback.onError();
                    }

                    public void onRegisterResult(MACIsRegisterResultBean bean){
                        Logger2.debug("zyf", deviceInfo + " mac is register? " +bean.isRegistered);
                        hasChecked = true;
                        // Only the exact string "1" counts as registered; any other value, null
                        // included, caches false.
                        isRegistered = "1".equals(bean.isRegistered);
                        callback.onResult(deviceInfo, isRegistered);
                    }
                });
            }else {
                callback.onError();
            }
    }

    /**
     * ERROR means no successful check has finished yet, which includes a check still in flight.
     */
    public MacRegisterState getRegisterState(){
        if(hasChecked){
            if(isRegistered){
                return MacRegisterState.REGISTER;
            }else {
                return MacRegisterState.UN_REGISTER;
            }
        }
        return MacRegisterState.ERROR;
    }

    public interface MacRegisterCallback{
            void onResult(String macDeci, boolean isRegister);
            void onError();
    }
}
