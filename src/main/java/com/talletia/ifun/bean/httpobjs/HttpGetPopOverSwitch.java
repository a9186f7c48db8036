/*
 * Builds a getPopOverSwitch request whose only params step is addToken, with the reply parsed as
 * PopOverSwitchResultBean.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.RequestParams;
import com.talletia.ifun.bean.PopOverSwitchResultBean;

public class HttpGetPopOverSwitch extends BaseHttpRequest<PopOverSwitchResultBean> {

    @Override
    protected void setRequestParams(@NonNull RequestParams params) {
        addToken(params);
    }

    @Override
    public Class<PopOverSwitchResultBean> getResponseClass() {
        return PopOverSwitchResultBean.class;
    }

    @Override
    public String getUrl() {
        return "http://www.server.example/ifun/getPopOverSwitch";
    }
}
