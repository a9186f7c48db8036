// Stand-in for the Alibaba IM SDK's unread count listener (com.alibaba.mobileim.conversation.IYWConversationUnreadChangeListener).
package com.alibaba.mobileim.conversation;

public interface IYWConversationUnreadChangeListener {
    void onUnreadChange();
}
