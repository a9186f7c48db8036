/*
 * Builds a request to concern/cancel for one uid, shaped like HttpAddFocus but aimed at the cancel
 * endpoint, with a BaseHttpResultBean reply.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.RequestParams;

public class HttpCancelFocus extends BaseHttpRequest<BaseHttpResultBean> {

    private String uid;

    /**
     * Stores the uid that setRequestParams later puts under "uid". Calling this again before
     * sending replaces the earlier value.
     */
    public void setData(String uid) {
        this.uid = uid;
    }


    @Override
    protected void setRequestParams(@NonNull RequestParams params) {
        addToken(params);
        params.put("uid", uid);
    }

    @Override
    public Class<BaseHttpResultBean> getResponseClass() {
        return BaseHttpResultBean.class;
    }

    @Override
    public String getUrl() {
        return "http://www.server.example/ifun/circle/concern/cancel";
    }
}
