/*
 * Sends a sign-up. setData stores the user name, user type, password and IMid, and
 * setRequestParams copies each one under its own key with no token step. The reply is parsed as
 * RegistBean.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.RequestParams;
import com.talletia.ifun.bean.RegistBean;

public class HttpRegister extends BaseHttpRequest<RegistBean> {
    private String userName, userType, password, IMid;

    public void setData(String userName, String userType, String password, String IMid) {
        this.userName = userName;
        this.userType = userType;
        this.password = password;
        this.IMid = IMid;
    }

    @Override
    protected void setRequestParams(@NonNull RequestParams request) {
        // Values go out exactly as stored, so a field left unset by a skipped setData is passed to
        // put as null.
        request.put("userName", userName);
        request.put("userType", userType);
        request.put("password", password);
        request.put("IMid", IMid);
    }

    @Override
    public Class<RegistBean> getResponseClass() {
        return RegistBean.class;
    }

    @Override
    public String getUrl() {
        return "http://www.api-server.example/ifun/user/register";
    }

    /**
     * Returns true, as HttpThirdLogin does; what the flag changes is decided by the base request.
     */
    @Override
    public boolean isEncrypt() {
        return true;
    }
}
