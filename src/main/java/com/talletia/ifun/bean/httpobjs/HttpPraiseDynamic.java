/*
 * Builds the request that posts a like on a circle record. setData stores the record id and its
 * owner's uid, and setRequestParams later copies them into the request after the inherited token
 * step. The reply is parsed as the plain BaseHttpResultBean.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;

import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.BaseHttpRequest;
import com.talletia.http.RequestParams;

public class HttpPraiseDynamic extends BaseHttpRequest<BaseHttpResultBean> {

    /**
     * 传入的参数
     */
    private String recordId;
    private String recordUid;

    /**
     * 设置相应的请求参数
     */
    public void setData(String recordId, String recordUid) {
        this.recordId = recordId;
        this.recordUid = recordUid;
    }

    /**
     * 添加http请求的参数
     */
    @Override
    protected void setRequestParams(@NonNull RequestParams request) {
        // The token call runs first, then both keys are read from the fields, so setData has to be
        // called before the params are built.
        addToken(request);
        request.put("recordId", recordId);
        request.put("recordUid", recordUid);
    }

    @Override
    public Class<BaseHttpResultBean> getResponseClass() {
        return BaseHttpResultBean.class;
    }

    @Override
    public String getUrl() {
        return "http://www.api-server.example/ifun/circle/like/add";
    }
}
