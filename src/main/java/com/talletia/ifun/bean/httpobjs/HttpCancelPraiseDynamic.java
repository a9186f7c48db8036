/*
 * Builds a request to like/cancel for the recordId set through setData, expecting a
 * BaseHttpResultBean reply.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.RequestParams;

public class HttpCancelPraiseDynamic extends BaseHttpRequest<BaseHttpResultBean> {

    private String recordId;

    public void setData(String recordId) {
        this.recordId = recordId;
    }


    @Override
    protected void setRequestParams(@NonNull RequestParams params) {
        addToken(params);
        params.put("recordId", recordId);
    }

    @Override
    public Class<BaseHttpResultBean> getResponseClass() {
        return BaseHttpResultBean.class;
    }

    @Override
    public String getUrl() {
        return "http://www.server.example/ifun/circle/like/cancel";
    }
}
