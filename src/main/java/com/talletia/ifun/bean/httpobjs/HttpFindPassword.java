/*
 * Builds a setPassword request from a user name and a password, without calling addToken, and
 * expects a BaseHttpResultBean reply.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.RequestParams;

public class HttpFindPassword extends BaseHttpRequest<BaseHttpResultBean> {

    private String password, userName;

    /**
     * Takes the password first and the name second, the reverse of HttpLogin.setData, so callers
     * must keep this order.
     */
    public void setData(String pass, String name) {
        password = pass;
        userName = name;
    }


    @Override
    protected void setRequestParams(@NonNull RequestParams params) {
        params.put("password", password);
        params.put("userName", userName);
    }

    @Override
    public Class<BaseHttpResultBean> getResponseClass() {
        return BaseHttpResultBean.class;
    }

    @Override
    public String getUrl() {
        return "http://www.server.example/ifun/user/setPassword";
    }
}
