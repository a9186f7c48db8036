// Stand-in for the Alibaba IM SDK's conversation manager (com.alibaba.mobileim.conversation.YWConversationManager).
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.YWIMCore;

public class YWConversationManager extends IYWConversationService {
    public YWConversationManager(YWIMCore core) {
        super(core);
    }
}
