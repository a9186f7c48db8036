/*
 * Builds a request to autoLoginForFirstStart that carries only the nickname fixed at construction,
 * with the reply parsed as AutoLoginGetIMIdBean.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.RequestParams;
import com.talletia.ifun.bean.AutoLoginGetIMIdBean;

public class HttpAutoLoginGetIMId extends BaseHttpRequest<AutoLoginGetIMIdBean> {
    private String nickName;

    public HttpAutoLoginGetIMId(String nickName) {
        this.nickName = nickName;
    }

    @Override
    protected void setRequestParams(@NonNull RequestParams params) {
        params.put("nickName", nickName);
    }

    @Override
    public Class<AutoLoginGetIMIdBean> getResponseClass() {
        return AutoLoginGetIMIdBean.class;
    }

    @Override
    public String getUrl() {
        return "http://www.server.example/ifun/user/autoLoginForFirstStart";
    }
}
