// Stand-in for the Alibaba IM SDK's message factory (com.alibaba.mobileim.conversation.YWMessageChannel).
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.channel.YWEnum;

public class YWMessageChannel {
    public static YWMessage createCustomMessage(YWCustomMessageBody body) {
        return new YWMessage(66, body);
    }

    public static YWMessage createTribeCustomMessage(YWCustomMessageBody body) {
        return new YWMessage(17, body);
    }

    public static YWMessage createTextMessage(String text) {
        return message(0, new YWMessageBody(), text, null);
    }

    public static YWMessage createImageMessage(String url, String thumbnail, int width, int height, int size, String localPath,
            YWEnum.SendImageResolutionType type) {
        // Thumbnail, width, height, size and resolution type are ignored here, while the SDK's
        // image message keeps its width and height.
        return message(1, new YWImageMessageBody(), url, localPath);
    }

    public static YWMessage createAudioMessage(String url, int duration, int size, String localPath) {
        return message(2, new YWAudioMessageBody(), url, localPath);
    }

    public static YWMessage createShortVideoMessage(String url, String localPath, int width, int height, int duration, int size) {
        return message(3, new YWAudioMessageBody(), url, localPath);
    }

    private static YWMessage message(int subType, YWMessageBody body, String content, String summary) {
        body.setContent(content);
        body.setSummary(summary);
        return new YWMessage(subType, body);
    }
}
