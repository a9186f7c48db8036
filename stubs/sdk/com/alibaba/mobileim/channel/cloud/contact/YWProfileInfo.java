// Stand-in for the Alibaba IM SDK's user profile (com.alibaba.mobileim.channel.cloud.contact.YWProfileInfo).
package com.alibaba.mobileim.channel.cloud.contact;

public class YWProfileInfo {
    public String userId;
    public String appKey;
    public String nick;
    public String icon;
    public String extra;

    public YWProfileInfo(String userId, String appKey) {
        this.userId = userId;
        this.appKey = appKey;
    }
}
