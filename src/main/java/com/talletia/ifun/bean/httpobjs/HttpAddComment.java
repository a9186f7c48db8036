/*
 * Builds a request that publishes a comment and maps the reply to AddCommentResultBean. Callers
 * fill the four fields through setData, and setRequestParams later copies each one into params
 * under a key of the same name.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.RequestParams;
import com.talletia.ifun.bean.AddCommentResultBean;

public class HttpAddComment extends BaseHttpRequest<AddCommentResultBean> {

    private String content, recordId, commentId, answerUid;

    /**
     * Arguments go in the order content, recordId, commentId, answerUid. Any field not set here is
     * still null when the params are built.
     */
    public void setData(String content, String recordId, String commentId, String answerUid) {
        this.content = content;
        this.recordId = recordId;
        this.commentId = commentId;
        this.answerUid = answerUid;
    }

    @Override
    protected void setRequestParams(@NonNull RequestParams params) {
        addToken(params);
        params.put("content", content);
        params.put("recordId", recordId);
        params.put("commentId", commentId);
        params.put("answerUid", answerUid);
    }

    @Override
    public Class<AddCommentResultBean> getResponseClass() {
        return AddCommentResultBean.class;
    }

    @Override
    public String getUrl() {
        return "http://www.server.example/ifun/circle/comment/publish";
    }
}
