/*
 * Implements the comment operations by filling a request object with the call's arguments and
 * posting it through HttpFacade.postAsync with the caller's callback. Each operation keeps its own
 * request object, created on first use and then reused, so every call overwrites the data left by
 * the previous call of the same kind. Nothing is returned; results reach the callback.
 */
package com.talletia.ifun.DiscoveryModual.api;

import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpCallback;
import com.talletia.http.HttpFacade;
import com.talletia.ifun.bean.AddCommentResultBean;
import com.talletia.ifun.bean.CommentListResultBean;
import com.talletia.ifun.bean.httpobjs.HttpAddComment;
import com.talletia.ifun.bean.httpobjs.HttpDeleteComment;
import com.talletia.ifun.bean.httpobjs.HttpGetCommentList;
import com.talletia.ifun.bean.httpobjs.HttpReportComment;

public class CommentRequester implements CommentApi {
    private HttpGetCommentList getCommentListRequest;
    private HttpDeleteComment deleteCommentRequest;
    private HttpReportComment reportCommentRequest;
    private HttpAddComment addCommentRequest;
    /**
     * A second HttpAddComment kept apart from addCommentRequest so reply calls never overwrite the
     * data stored on the plain-comment request.
     */
    private HttpAddComment addReplyCommentRequest;

    @Override
    public void addComment(String dynamicId, String userId, String content, HttpCallback<AddCommentResultBean> callback) {
        // Lazy creation: the instance stays in the field for later calls.
        if (addCommentRequest == null) {
            addCommentRequest = new HttpAddComment();
        }
        addCommentRequest.setData(userId, content, "", dynamicId);
        HttpFacade.postAsync(addCommentRequest, callback);
    }

    @Override
    public void deleteComment(String commentId, HttpCallback<BaseHttpResultBean> callback) {
        if (deleteCommentRequest == null) {
            deleteCommentRequest = new HttpDeleteComment();
        }
        // Only the comment id is sent; delete and report share this one-argument shape.
        deleteCommentRequest.setData(commentId);
        HttpFacade.postAsync(deleteCommentRequest, callback);
    }

    @Override
    public void reportComment(String commentId, HttpCallback<BaseHttpResultBean> callback) {
        if (reportCommentRequest == null) {
            reportCommentRequest = new HttpReportComment();
        }
        reportCommentRequest.setData(commentId);
        HttpFacade.postAsync(reportCommentRequest, callback);
    }

    @Override
    public void addReplyComment(String dynamicId, String userId, String replyToUserId, String content, String commentId, HttpCallback<AddCommentResultBean> callback) {
        if (addReplyCommentRequest == null) {
            addReplyCommentRequest = new HttpAddComment();
        }
        addReplyCommentRequest.setData(dynamicId, userId, replyToUserId, content);
        HttpFacade.postAsync(addReplyCommentRequest, callback);
    }

    @Override
    public void getCommentList(String dynamicId, String userId, HttpCallback<CommentListResultBean> callback) {
        // Same lazy pattern as the other methods; no null checks on the ids are done here.
        if (getCommentListRequest == null) {
            getCommentListRequest = new HttpGetCommentList();
        }
        getCommentListRequest.setData(dynamicId, userId);
        HttpFacade.postAsync(getCommentListRequest, callback);
    }

}
