// Stand-in for the Alibaba IM SDK's friend record (com.alibaba.mobileim.lib.model.contact.Contact).
package com.alibaba.mobileim.lib.model.contact;

import com.alibaba.mobileim.contact.IYWDBContact;

public class Contact implements IYWDBContact {
    private final String userId;
    private final String appKey;
    private final String nick;
    private final String avatar;
    private final String remark;

    public Contact(String userId, String appKey, String nick, String avatar, String remark) {
        this.userId = userId;
        this.appKey = appKey;
        this.nick = nick;
        this.avatar = avatar;
        this.remark = remark;
    }

    public String getUserId() {
        return userId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAvatarPath() {
        return avatar;
    }

    public String getUserProfileName() {
        return nick == null || nick.isEmpty() ? userId : nick;
    }

    public String getShowName() {
        return remark == null || remark.isEmpty() ? getUserProfileName() : remark;
    }
}
