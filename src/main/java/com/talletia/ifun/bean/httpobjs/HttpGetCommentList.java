/*
 * Builds a comment/get page request for one record, keyed by the last comment already held, with a
 * CommentListResultBean reply. No addToken call is made.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.RequestParams;
import com.talletia.ifun.bean.CommentListResultBean;

public class HttpGetCommentList extends BaseHttpRequest<CommentListResultBean> {

    private String lastCommentId;
    private String recordId;

    public void setData(String last, String recode) {
        lastCommentId = last;
        recordId = recode;
    }

    @Override
    protected void setRequestParams(@NonNull RequestParams params) {
        // TextUtils.isEmpty is true for both null and "". So setData(null, "15") and setData("",
        // "15") both send lastCommentId "0", while "88" is sent unchanged.
        params.put("lastCommentId", TextUtils.isEmpty(lastCommentId)?"0":lastCommentId);
        params.put("recordId", recordId);
    }

    @Override
    public Class<CommentListResultBean> getResponseClass() {
        return CommentListResultBean.class;
    }

    @Override
    public String getUrl() {
        return "http://www.server.example/ifun/circle/comment/get";
    }
}
