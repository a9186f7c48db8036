/*
 * Builds a request to the unregister endpoint and expects a BaseHttpResultBean reply.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.RequestParams;

public class HttpCancelAccount  extends BaseHttpRequest<BaseHttpResultBean> {

    @Override
    protected void setRequestParams(@NonNull RequestParams params) {
        addToken(params);
    }

    @Override
    public Class<BaseHttpResultBean> getResponseClass() {
        return BaseHttpResultBean.class;
    }

    @Override
    public String getUrl() {
        return "http://www.server.example/ifun/user/unregister";
    }
}
