/*
 * Sends a new circle record. setData holds the text, the picture list and the location, and
 * setRequestParams writes them as three string keys after the inherited token step. The reply is
 * parsed into PublishDynamicResultBean.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.RequestParams;
import com.talletia.ifun.bean.PublishDynamicResultBean;

public class HttpPublishDynamic extends BaseHttpRequest<PublishDynamicResultBean> {


    /**
     * 传入的参数
     */
    private String content;
    /**
     * This is a single String, so several pictures must already be packed into one value before
     * setData is called.
     */
    private String picUrlList;
    private String location;

    /**
     * 设置相应的请求参数
     */
    public void setData(String content, String picUrlList, String location) {
        this.content = content;
        this.picUrlList = picUrlList;
        this.location = location;
    }

    /**
     * 添加http请求的参数
     */
    @Override
    protected void setRequestParams(@NonNull RequestParams request) {
        // The fields are read only here, not in setData, so setData has to run before the params
        // are built.
        addToken(request);
        request.put("content", content);
        request.put("picUrlList", picUrlList);
        request.put("location", location);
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
        return "http://www.api-server.example/ifun/circle/record/publish";
    }

}
