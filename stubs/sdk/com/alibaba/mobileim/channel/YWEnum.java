// Stand-in for the Alibaba IM SDK's image resolution enums (com.alibaba.mobileim.channel.YWEnum).
package com.alibaba.mobileim.channel;

public class YWEnum {
    public enum SendImageResolutionType { ORIGINAL_IMAGE, BIG_IMAGE }

    public enum ShowImageResolutionType { ORIGINAL_IMAGE, BIG_IMAGE, THUMNAIL_IMAGE }
}
