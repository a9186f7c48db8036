/*
 * Builds an isRegistered query for a user name, without calling addToken, and parses the reply as
 * IsRegistedBean.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.RequestParams;
import com.talletia.ifun.bean.IsRegistedBean;

public class HttpGetUserIsRegisted extends BaseHttpRequest<IsRegistedBean> {

    private String userName;

    public void setData(String uName) {
        userName = uName;
    }

    @Override
    protected void setRequestParams(@NonNull RequestParams params) {
        // userName is the only value put, so this request carries nothing set by the base class
        // through addToken.
        params.put("userName", userName);
    }

    @Override
    public Class<IsRegistedBean> getResponseClass() {
        return IsRegistedBean.class;
    }

    @Override
    public String getUrl() {
        return "http://www.server.example/ifun/user/register/isRegistered";
    }
}
