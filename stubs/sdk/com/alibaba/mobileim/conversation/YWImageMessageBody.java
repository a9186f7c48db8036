// Stand-in for the Alibaba IM SDK's image message body (com.alibaba.mobileim.conversation.YWImageMessageBody).
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.channel.YWEnum;

public class YWImageMessageBody extends YWMessageBody {
    public String getContent(YWEnum.ShowImageResolutionType type) {
        return getContent();
    }
}
