// Stand-in for the Alibaba IM SDK's conversation message listener (com.alibaba.mobileim.conversation.IYWMessageListener).
package com.alibaba.mobileim.conversation;

public interface IYWMessageListener {
    void onItemUpdated();

    void onItemComing();

    void onInputStatus(byte status);
}
