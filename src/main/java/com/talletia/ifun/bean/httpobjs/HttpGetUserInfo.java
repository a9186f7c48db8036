/*
 * Builds a getUserInfo request for one uid, after addToken, with a PersonalInfoBean reply. Its
 * isEncrypt override returns true.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.RequestParams;
import com.talletia.ifun.bean.PersonalInfoBean;

public class HttpGetUserInfo extends BaseHttpRequest<PersonalInfoBean> {

    private String uid;

    public void setData(String id) {
        // The id is stored until setRequestParams runs. If setData is never called, uid is null
        // then.
        uid = id;
    }


    @Override
    protected void setRequestParams(@NonNull RequestParams params) {
        addToken(params);
        params.put("uid", uid);
    }

    @Override
    public Class<PersonalInfoBean> getResponseClass() {
        return PersonalInfoBean.class;
    }

    @Override
    public String getUrl() {
        return "http://www.server.example/ifun/user/getUserInfo";
    }

    @Override
    public boolean isEncrypt() {
        return true;
    }
}
