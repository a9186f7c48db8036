/*
 * Builds a parameterless request for getUserProtocolAndPrivacyPolicy and parses the reply as
 * ProtocolPrivacyBean.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.RequestParams;
import com.talletia.ifun.bean.ProtocolPrivacyBean;

public class HttpGetRegistProtocol extends BaseHttpRequest<ProtocolPrivacyBean> {
    @Override
    protected void setRequestParams(@NonNull RequestParams params) {
    }

    @Override
    public Class<ProtocolPrivacyBean> getResponseClass() {
        return ProtocolPrivacyBean.class;
    }

    @Override
    public String getUrl() {
        return "http://www.server.example/ifun/user/getUserProtocolAndPrivacyPolicy";
    }

    /**
     * Returns false to the base request, where several sibling requests return true. The base
     * class decides what this flag changes.
     */
    @Override
    public boolean isEncrypt() {
        return false;
    }
}
