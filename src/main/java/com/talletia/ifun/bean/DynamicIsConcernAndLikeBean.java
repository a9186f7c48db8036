/*
 * Follow and like relation flags from the server, stored as 0/1 ints with boolean views.
 */
package com.talletia.ifun.bean;

import com.talletia.http.BaseHttpResultBean;

public class DynamicIsConcernAndLikeBean extends BaseHttpResultBean {

    /**
     * isConcerned : 0   关注关系,0未关注  1已关注
     * isLiked : 1     点赞关系,0未点赞  1已点赞
     */

    private int isConcerned;
    private int isLiked;

    /**
     * Only exactly 1 reads as true; any other value, e.g. 2, reads as false.
     */
    public boolean isConcerned() {
        return isConcerned == 1;
    }

    public boolean isLiked() {
        return isLiked == 1;
    }

    public int getIsConcerned() {
        return isConcerned;
    }

    public void setIsConcerned(int isConcerned) {
        this.isConcerned = isConcerned;
    }

    public int getIsLiked() {
        return isLiked;
    }

    public void setIsLiked(int isLiked) {
        this.isLiked = isLiked;
    }
}
