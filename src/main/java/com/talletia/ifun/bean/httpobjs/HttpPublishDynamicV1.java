/*
 * Uses the same publish flow as HttpPublishDynamic, with one extra integer, disclosureScope, and
 * sends it to the V1 endpoint. setData fills four fields, and setRequestParams writes them after
 * the token step. PublishDynamicResultBean is the reply type.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.RequestParams;
import com.talletia.ifun.bean.PublishDynamicResultBean;

public class HttpPublishDynamicV1 extends BaseHttpRequest<PublishDynamicResultBean> {
    /**
     * 传入的参数
     */
    private String content;
    private String picUrlList;
    private String location;
    /**
     * Because this is a primitive int, it is 0 when setData was never called, and that 0 is still
     * sent.
     */
    private int disclosureScope;
    /**
     * 设置相应的请求参数
     */
    public void setData(String content, String picUrlList, String location, int disclosureScope) {
        this.content = content;
        this.picUrlList = picUrlList;
        this.location = location;
        this.disclosureScope = disclosureScope;
    }

    /**
     * 添加http请求的参数
     */
    @Override
    protected void setRequestParams(@NonNull RequestParams request) {
        addToken(request);
        request.put("content", content);
        request.put("picUrlList", picUrlList);
        request.put("location", location);
        // The int is converted with String.valueOf before it is put, so scope 2 is sent as "2" and
        // an unset scope as "0".
        request.put("disclosureScope", String.valueOf(disclosureScope));
    }

    /**
     * 返回结果类型的class
     */
    @Override
    public Class<PublishDynamicResultBean> getResponseClass() {
        return PublishDynamicResultBean.class;
    }

    @Override
    public String getUrl() {
        return "http://www.api-server.example/ifun/circle/record/V1/publish";

    }
}
