/*
 * Comment list reply: a total count plus top-level comments, each holding its replies in
 * subCommentList. Comments compare by commentId alone.
 */
package com.talletia.ifun.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.talletia.http.BaseHttpResultBean;

import java.io.Serializable;
import java.util.List;

public class CommentListResultBean extends BaseHttpResultBean {

    public int commentsNum;
    public List<CommentTopLevelItem> commentList;

    public static class CommentItem implements Serializable {
        public String uid;
        public String headUrl;
        public String nickName;
        public String content;
        public String commentId;
        public String time;

        public String answerUid;
        public String answerNickName;

        /**
         * Only commentId counts, so two items with the same id match even if content differs; the
         * getClass check means a CommentTopLevelItem never equals a plain CommentItem with the
         * same id.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CommentItem that = (CommentItem) o;

            return commentId != null ? commentId.equals(that.commentId) : that.commentId == null;
        }

        @Override
        public int hashCode() {
            // Consistent with equals: a null commentId hashes to 0.
            return commentId != null ? commentId.hashCode() : 0;
        }

    }

    //评论
    public static class CommentTopLevelItem extends CommentItem {
        /**
         * WriteNullListAsEmpty makes fastjson write a null subCommentList as [] instead of null.
         */
        @JSONField(serialzeFeatures = SerializerFeature.WriteNullListAsEmpty)
        public List<CommentItem> subCommentList;
    }
}
