// Stand-in for the Alibaba IM SDK's custom message body (com.alibaba.mobileim.conversation.YWCustomMessageBody).
package com.alibaba.mobileim.conversation;

import com.alibaba.fastjson.JSON;

public class YWCustomMessageBody extends YWMessageBody {
    int transparentFlag;
    String extraData;
    String tips;

    public void setTransparentFlag(int transparentFlag) {
        this.transparentFlag = transparentFlag;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    /** The "customType" of a JSON content; 0 when the content is no JSON object. */
    public int getCustomType() {
        try {
            return JSON.parseObject(getContent()).getIntValue("customType");
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
