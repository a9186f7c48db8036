/*
 * Builds a queryDevice request that carries a caller-supplied deviceInfo string and parses the
 * reply as MACIsRegisterResultBean.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.RequestParams;
import com.talletia.ifun.bean.MACIsRegisterResultBean;

public class HttpMacIsRegister extends BaseHttpRequest<MACIsRegisterResultBean> {

    private String deviceInfo;

    /**
     * Unlike the setData methods in the sibling requests, this pairs with a getter, so the stored
     * value can be read back before sending.
     */
    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    protected void setRequestParams(@NonNull RequestParams params) {
        // deviceInfo is the only parameter and no addToken call is made. It is null if the setter
        // was never used.
        params.put("deviceInfo", deviceInfo);
    }

    @Override
    public Class<MACIsRegisterResultBean> getResponseClass() {
        return MACIsRegisterResultBean.class;
    }

    @Override
    public String getUrl() {
        return "http://www.server.example/ifun/queryDevice";
    }
}
