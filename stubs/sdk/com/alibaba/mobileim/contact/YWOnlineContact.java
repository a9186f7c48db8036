// Stand-in for the Alibaba IM SDK's online state of a contact (com.alibaba.mobileim.contact.YWOnlineContact); 0 online, 1 offline.
package com.alibaba.mobileim.contact;

public class YWOnlineContact {
    private final int onlineStatus;

    public YWOnlineContact(int onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public int getOnlineStatus() {
        return onlineStatus;
    }
}
