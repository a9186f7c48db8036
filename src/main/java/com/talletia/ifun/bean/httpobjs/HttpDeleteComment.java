/*
 * Builds a comment/delete request for one commentId and expects a BaseHttpResultBean reply.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.RequestParams;

public class HttpDeleteComment extends BaseHttpRequest<BaseHttpResultBean> {

    private String commentId;

    public void setData(String commentId) {
        this.commentId = commentId;
    }


    @Override
    protected void setRequestParams(@NonNull RequestParams params) {
        addToken(params);
        params.put("commentId", commentId);
    }

    @Override
    public Class<BaseHttpResultBean> getResponseClass() {
        return BaseHttpResultBean.class;
    }

    @Override
    public String getUrl() {
        return "http://www.server.example/ifun/circle/comment/delete";
    }
}
