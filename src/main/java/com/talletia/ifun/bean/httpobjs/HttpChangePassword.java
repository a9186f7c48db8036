/*
 * Builds a changePassword request from the old and new passwords stored by setData, with a
 * BaseHttpResultBean reply.
 */
package com.talletia.ifun.bean.httpobjs;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.RequestParams;

public class HttpChangePassword extends BaseHttpRequest<BaseHttpResultBean> {

    private String newPassword, oldPassword;

    /**
     * The argument order is old then new, while the fields are declared new then old. The params
     * use the keys oldPassword and newPassword, so swapping the arguments swaps what is sent.
     */
    public void setData(String oldPass, String newPass) {
        oldPassword = oldPass;
        newPassword = newPass;
    }


    @Override
    protected void setRequestParams(RequestParams params) {
        addToken(params);
        params.put("oldPassword", oldPassword);
        params.put("newPassword", newPassword);
    }

    @Override
    public Class<BaseHttpResultBean> getResponseClass() {
        return BaseHttpResultBean.class;
    }

    @Override
    public String getUrl() {
        return "http://www.server.example/ifun/user/changePassword";
    }
}
