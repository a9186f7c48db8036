/*
 * Requests a new token. setRequestParams reads the stored refreshToken from the UserManager
 * singleton's user info and sends it after the inherited token step. RefreshTokenBean is the reply
 * type.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.RequestParams;
import com.talletia.ifun.bean.RefreshTokenBean;
import com.talletia.ifun.manager.UserManager;

public class HttpRefreshToken extends BaseHttpRequest<RefreshTokenBean> {
    @Override
    protected void setRequestParams(@NonNull RequestParams request) {
        addToken(request);
        // Any NullPointerException in this block, such as getInstance() or getUserInfo() returning
        // null, falls back to sending an empty refreshToken instead of failing the request.
        try {
            request.put("refreshToken", UserManager.getInstance().getUserInfo().refreshToken);
        } catch (NullPointerException e2) {
            request.put("refreshToken", "");
        }
    }

    @Override
    public Class<RefreshTokenBean> getResponseClass() {
        return RefreshTokenBean.class;
    }


    @Override
    public String getUrl() {
        return "http://www.api-server.example/ifun/user/refreshToken";
    }
}
