// Stand-in for the Alibaba IM SDK's conversation kinds (com.alibaba.mobileim.conversation.YWConversationType).
package com.alibaba.mobileim.conversation;

public enum YWConversationType {
    P2P, Tribe
}
