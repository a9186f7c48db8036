/*
 * Declares comment operations on an item: add a comment, add a reply, delete, report and fetch the
 * list, each reporting its typed result bean through the supplied HttpCallback rather than a
 * return value.
 */
package com.talletia.ifun.DiscoveryModual.api;

import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpCallback;
import com.talletia.ifun.bean.AddCommentResultBean;
import com.talletia.ifun.bean.CommentListResultBean;

public interface CommentApi {
    void addComment(String dynamicId, String userId, String content, HttpCallback<AddCommentResultBean> callback);

    void addReplyComment(String dynamicId, String userId, String replyToUserId, String content, String commentId, HttpCallback<AddCommentResultBean> callback);

    void deleteComment(String commentId, HttpCallback<BaseHttpResultBean> callback);

    void reportComment(String commentId, HttpCallback<BaseHttpResultBean> callback);

    void getCommentList(String dynamicId, String userId, HttpCallback<CommentListResultBean> callback);
}
