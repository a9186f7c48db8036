/*
 * Implements the merged discovery interface by forwarding every call, with its arguments
 * unchanged, to one of three requesters held by the instance: praise calls to PraiseRequester,
 * comment calls to CommentRequester and dynamic calls to DynamicRequester. It adds no logic of its
 * own, so behavior and request reuse come entirely from those requesters. Focus operations are not
 * part of this interface.
 */
package com.talletia.ifun.DiscoveryModual.api;

import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpCallback;
import com.talletia.ifun.bean.AddCommentResultBean;
import com.talletia.ifun.bean.CommentListResultBean;
import com.talletia.ifun.bean.DynamicListBean;
import com.talletia.ifun.bean.PraiseListResultBean;

public class DiscoveryApiImpl implements DiscoveryApi {
    /**
     * Created with each DiscoveryApiImpl, so two instances never share request objects, while all
     * calls through one instance do share them.
     */
    private PraiseApi praiseApi = new PraiseRequester();
    private CommentApi commentApi = new CommentRequester();
    private DynamicApi dynamicApi = new DynamicRequester();

    @Override
    public void praiseDynamic(String dynamicId, String userId, HttpCallback<BaseHttpResultBean> callback) {
        // Pure pass-through; the callback receives whatever the praise requester posts.
        praiseApi.praiseDynamic(dynamicId, userId, callback);
    }

    @Override
    public void cancelPraiseDynamic(String dynamicId, HttpCallback<BaseHttpResultBean> callback) {
        praiseApi.cancelPraiseDynamic(dynamicId, callback);
    }

    @Override
    public void getPraiseList(String dynamicId, String userId, HttpCallback<PraiseListResultBean> callback) {
        praiseApi.getPraiseList(dynamicId, userId, callback);
    }

    @Override
    public void getCommentList(String dynamicId, String userId, HttpCallback<CommentListResultBean> callback) {
        // Comment list fetches go through the same CommentRequester that adds and deletes
        // comments.
        commentApi.getCommentList(dynamicId, userId, callback);
    }

    @Override
    public void deleteComment(String commentId, HttpCallback<BaseHttpResultBean> callback) {
        commentApi.deleteComment(commentId, callback);
    }

    @Override
    public void reportComment(String commentId, HttpCallback<BaseHttpResultBean> callback) {
        commentApi.reportComment(commentId, callback);
    }

    @Override
    public void addComment(String dynamicId, String userId, String content, HttpCallback<AddCommentResultBean> callback) {
        commentApi.addComment(dynamicId, userId, content, callback);
    }

    @Override
    public void addReplyComment(String dynamicId, String userId, String replyToUserId, String content, String commentId, HttpCallback<AddCommentResultBean> callback) {
        // All five reply arguments are forwarded as given.
        commentApi.addReplyComment(dynamicId, userId, replyToUserId, content, commentId, callback);
    }

    @Override
    public void getDynamics(int pageNo, int pageSize, HttpCallback<DynamicListBean> callback) {
        // Paging values pass through untouched; no range check happens here.
        dynamicApi.getDynamics(pageNo, pageSize, callback);
    }

    @Override
    public void deleteDynamic(String dynamicId, HttpCallback<BaseHttpResultBean> callback) {
        dynamicApi.deleteDynamic(dynamicId, callback);
    }

    @Override
    public void reportDynamic(String dynamicId, HttpCallback<BaseHttpResultBean> callback) {
        dynamicApi.reportDynamic(dynamicId, callback);
    }
}
