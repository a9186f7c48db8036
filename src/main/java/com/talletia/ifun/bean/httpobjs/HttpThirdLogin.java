/*
 * Sends a login built from seven strings. setData stores them, and setRequestParams puts each one
 * under its own key with no token step. isEncrypt returns true, and the reply is parsed into
 * LoginBean.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.RequestParams;
import com.talletia.ifun.bean.LoginBean;

public class HttpThirdLogin extends BaseHttpRequest<LoginBean> {

    private String userName, userType, accessToken, gender,
            nickName, headUrl, IMid;

    public void setData(String userName, String userType,
                        String accessToken, String gender,
                        String nickName, String headUrl,
                        String iMid) {
        this.userName = userName;
        this.userType = userType;
        this.accessToken = accessToken;
        this.gender = gender;
        this.nickName = nickName;
        this.headUrl = headUrl;
        // The lower-case parameter iMid is stored in the field IMid, which goes out under the key
        // "IMid".
        this.IMid = iMid;
    }

    @Override
    protected void setRequestParams(@NonNull RequestParams request) {
        // Each key matches its field name. No value is checked, so any field a skipped setData
        // left null is passed on as null, including accessToken.
        request.put("userName", userName);
        request.put("userType", userType);
        request.put("accessToken", accessToken);
        request.put("gender", gender);
        request.put("nickName", nickName);
        request.put("headUrl", headUrl);
        request.put("IMid", IMid);
    }

    @Override
    public Class<LoginBean> getResponseClass() {
        return LoginBean.class;
    }

    @Override
    public String getUrl() {
        return "http://www.api-server.example/ifun/user/otherLogin";
    }

    @Override
    public boolean isEncrypt() {
        return true;
    }
}
