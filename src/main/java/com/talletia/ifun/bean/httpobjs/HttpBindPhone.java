/*
 * Builds the bind-phone request: the caller sets the phone number and password, then
 * setRequestParams adds the session token and both values, and the reply is read as a plain
 * BaseHttpResultBean with no extra fields.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.RequestParams;

/**
 * Binds a phone number and its password (MD5) to the logged-in account: user/bindPhone.
 */
public class HttpBindPhone extends BaseHttpRequest<BaseHttpResultBean> {
    private String phoneNum;
    private String password;

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    protected void setRequestParams(@NonNull RequestParams params) {
        // Both setters must run before the params are built; a field not set by then is still null
        // when it is put.
        addToken(params);
        params.put("phone", phoneNum);
        params.put("password", password);
    }

    @Override
    public Class<BaseHttpResultBean> getResponseClass() {
        return BaseHttpResultBean.class;
    }

    @Override
    public String getUrl() {
        return "http://www.server.example/ifun/user/bindPhone";
    }
}
