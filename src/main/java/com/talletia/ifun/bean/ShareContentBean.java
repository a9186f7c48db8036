/*
 * One share option: an icon resource id, a display name and the SHARE_MEDIA value from the Umeng
 * social library. Plain getters and setters with no checks; shareIconRes stays 0 until set.
 */
package com.talletia.ifun.bean;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class ShareContentBean {
    private int shareIconRes;
    private String shareTypeName;
    private SHARE_MEDIA shareType;

    public int getShareIconRes() {
        return shareIconRes;
    }

    public void setShareIconRes(int shareIconRes) {
        this.shareIconRes = shareIconRes;
    }

    public String getShareTypeName() {
        return shareTypeName;
    }

    public void setShareTypeName(String shareTypeName) {
        this.shareTypeName = shareTypeName;
    }

    public SHARE_MEDIA getShareType() {
        return shareType;
    }

    public void setShareType(SHARE_MEDIA shareType) {
        this.shareType = shareType;
    }
}
