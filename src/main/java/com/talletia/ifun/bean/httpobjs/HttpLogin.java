/*
 * Builds a login request from the user name and password stored by setData, with a LoginBean
 * reply. Its isEncrypt override returns true.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.RequestParams;
import com.talletia.ifun.bean.LoginBean;

public class HttpLogin extends BaseHttpRequest<LoginBean> {

    private String userName;
    private String password;

    public void setData(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }


    @Override
    protected void setRequestParams(@NonNull RequestParams params) {
        params.put("userName", userName);
        params.put("password", password);
    }

    @Override
    public Class<LoginBean> getResponseClass() {
        return LoginBean.class;
    }

    @Override
    public boolean isEncrypt() {
        return true;
    }

    @Override
    public String getUrl() {
        return "http://www.server.example/ifun/user/login";
    }
}
