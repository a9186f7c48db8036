// Stand-in for the Alibaba IM SDK's group member (com.alibaba.mobileim.gingko.model.tribe.YWTribeMember).
package com.alibaba.mobileim.gingko.model.tribe;

public class YWTribeMember {
    private final String userId;
    private final String nick;

    public YWTribeMember(String userId, String nick) {
        this.userId = userId;
        this.nick = nick;
    }

    public String getUserId() {
        return userId;
    }

    public String getShowName() {
        return nick == null || nick.isEmpty() ? userId : nick;
    }
}
