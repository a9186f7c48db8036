// Stand-in for the Alibaba IM SDK's one-to-one message push listener (com.alibaba.mobileim.IYWP2PPushListener).
package com.alibaba.mobileim;

import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.conversation.YWMessage;

import java.util.List;

public interface IYWP2PPushListener {
    void onPushMessage(IYWContact contact, List<YWMessage> messages);
}
