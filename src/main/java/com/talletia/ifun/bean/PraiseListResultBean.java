/*
 * Like list reply: a count num plus the users who liked, each with a follow state; entries compare
 * by uid only.
 */
package com.talletia.ifun.bean;

import com.talletia.http.BaseHttpResultBean;

import java.io.Serializable;
import java.util.List;

public class PraiseListResultBean extends BaseHttpResultBean {

    public int num;
    public List<PraiseListItemBean> userList;
    /**
     * Serializable, and the element type of DynamicBean.likeInfoList.
     */
    public static class PraiseListItemBean implements IFocusState, Serializable{
        public String uid;
        public String headUrl;
        public String nickName;
        public int isConcerned;
        public String dataId;

        @Override
        public boolean isFocusedOther() {
            return isConcerned > 0;
        }

        @Override
        public void setIsFocused(boolean isFocused) {
            // Stores only 1 or 0, whatever the server sent before.
            if(isFocused){
                this.isConcerned = 1;
            }else{
                this.isConcerned = 0;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PraiseListItemBean that = (PraiseListItemBean) o;

            // Only uid counts, so one user appears once in a set even with a different dataId or
            // follow flag.
            return uid != null ? uid.equals(that.uid) : that.uid == null;

        }

        @Override
        public int hashCode() {
            return uid != null ? uid.hashCode() : 0;
        }
    }
}
