/*
 * Feed reply: a list of posts, each with author, text, counters, likes and comments. Posts expose
 * follow state through IFocusState over isConcern, copy refreshes one post from another in place,
 * and equality uses content, picUrlList, uid and recordId only, so a post still matches its older
 * copy after its counters change.
 */
package com.talletia.ifun.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.talletia.http.BaseHttpResultBean;

import java.io.Serializable;
import java.util.List;

public class DynamicListBean extends BaseHttpResultBean {

    /**
     * A null recordList is written as [] instead of null.
     */
    @JSONField(serialzeFeatures = SerializerFeature.WriteNullListAsEmpty)
    public List<DynamicBean> recordList;

    /**
     * Also extends BaseHttpResultBean, so each post carries the base result fields too.
     */
    public static class DynamicBean extends BaseHttpResultBean implements IFocusState, Serializable {
        public String content;
        public String headUrl;
        public int isConcern;
        public int likeNum;
        public String location;
        public String nickName;
        /**
         * A single String, not a list; equals compares it as one whole string.
         */
        public String picUrlList;

        public String time;
        public String uid;

        public int commentsNum;
        public String recordId;

        public int isLike;
        public List<PraiseListResultBean.PraiseListItemBean> likeInfoList;
        public List<CommentListResultBean.CommentItem> commentList;

        public int disclosureScope; //	可见范围	0-公开 1-私密

        /**
         * Local flag defaulting to false; copy, equals and hashCode all leave it out.
         */
        public boolean isPublishing = false;

        /**
         * A null source leaves this post untouched. recordId, disclosureScope and isPublishing are
         * not copied, and likeInfoList and commentList are assigned by reference, so both posts
         * then share the same list objects.
         */
        public void copy(DynamicBean dynamicBean){
            if(dynamicBean == null){
                return;
            }

            isLike = dynamicBean.isLike;
            likeInfoList = dynamicBean.likeInfoList;
            commentList = dynamicBean.commentList;
            commentsNum = dynamicBean.commentsNum;
            content = dynamicBean.content;
            headUrl = dynamicBean.headUrl;
            isConcern = dynamicBean.isConcern;
            likeNum = dynamicBean.likeNum;
            location = dynamicBean.location;
            nickName = dynamicBean.nickName;
            picUrlList = dynamicBean.picUrlList;
            uid = dynamicBean.uid;
            time = dynamicBean.time;


        }

        @Override
        public boolean isFocusedOther() {
            // Any positive isConcern reads as followed; setIsFocused writes back only 1 or 0.
            return isConcern > 0;
        }

        @Override
        public void setIsFocused(boolean isFocused) {
            this.isConcern = isFocused ? 1 : 0;
        }

        /**
         * likeNum, isLike, commentsNum and the other counters are ignored here, so changed likes
         * or comments do not break a match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DynamicBean that = (DynamicBean) o;

            if (content != null ? !content.equals(that.content) : that.content != null) return false;
            if (picUrlList != null ? !picUrlList.equals(that.picUrlList) : that.picUrlList != null)
                return false;
            if (uid != null ? !uid.equals(that.uid) : that.uid != null) return false;
            return recordId != null ? recordId.equals(that.recordId) : that.recordId == null;

        }

        @Override
        public int hashCode() {
            // Uses the same four fields as equals, each null counting as 0, combined with the 31
            // multiplier.
            int result = content != null ? content.hashCode() : 0;
            result = 31 * result + (picUrlList != null ? picUrlList.hashCode() : 0);
            result = 31 * result + (uid != null ? uid.hashCode() : 0);
            result = 31 * result + (recordId != null ? recordId.hashCode() : 0);
            return result;
        }
    }
}
