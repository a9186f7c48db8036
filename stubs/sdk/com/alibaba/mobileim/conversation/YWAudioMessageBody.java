// Stand-in for the Alibaba IM SDK's audio message body (com.alibaba.mobileim.conversation.YWAudioMessageBody).
package com.alibaba.mobileim.conversation;

public class YWAudioMessageBody extends YWMessageBody {
}
