// Stand-in for the Alibaba IM SDK's message (com.alibaba.mobileim.conversation.YWMessage), as carried by the stand-in IM relay.
package com.alibaba.mobileim.conversation;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.mobileim.contact.IYWContact;

import java.io.Serializable;

public class YWMessage implements Serializable {
    long msgId;
    long time;
    private final int subType;
    private final YWMessageBody body;
    private String author;
    String conversationId;
    private int readStatus;
    private int customMsgSubType;
    boolean needSave = true;
    boolean locallyHidden;

    YWMessage(int subType, YWMessageBody body) {
        this.subType = subType;
        this.body = body;
    }

    public int getSubType() {
        return subType;
    }

    public YWMessageBody getMessageBody() {
        return body;
    }

    public String getContent() {
        return body.getContent();
    }

    public String getAuthorUserId() {
        return author;
    }

    public void setMessageAuthor(IYWContact contact) {
        author = contact.getUserId();
    }

    public String getConversationId() {
        return conversationId;
    }

    public int getMsgReadStatus() {
        return readStatus;
    }

    public void setMsgReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public void setNeedSave(boolean needSave) {
        this.needSave = needSave;
    }

    public void setLocallyHideMessage(boolean hide) {
        locallyHidden = hide;
    }

    public void setCustomMsgSubType(int customMsgSubType) {
        this.customMsgSubType = customMsgSubType;
    }

    public long getTimeInMillisecond() {
        return time;
    }

    boolean transparent() {
        return body instanceof YWCustomMessageBody && ((YWCustomMessageBody) body).transparentFlag == 1;
    }

    JSONObject toJson() {
        JSONObject j = new JSONObject();
        j.put("subType", subType);
        j.put("content", body.getContent());
        j.put("summary", body.getSummary());
        j.put("needSave", needSave);
        j.put("customMsgSubType", customMsgSubType);
        if (body instanceof YWCustomMessageBody) {
            YWCustomMessageBody c = (YWCustomMessageBody) body;
            j.put("transparent", c.transparentFlag);
            j.put("extraData", c.extraData);
            j.put("tips", c.tips);
        }
        return j;
    }

    static YWMessage fromJson(JSONObject j) {
        int subType = j.getIntValue("subType");
        YWMessageBody body;
        if (subType == 66 || subType == 17) {
            YWCustomMessageBody c = new YWCustomMessageBody();
            c.transparentFlag = j.getIntValue("transparent");
            c.extraData = j.getString("extraData");
            c.tips = j.getString("tips");
            body = c;
        } else if (subType == 1 || subType == 4 || subType == 6) {
            body = new YWImageMessageBody();
        } else if (subType == 2 || subType == 3) {
            body = new YWAudioMessageBody();
        } else {
            body = new YWMessageBody();
        }
        body.setContent(j.getString("content"));
        body.setSummary(j.getString("summary"));
        YWMessage m = new YWMessage(subType, body);
        m.msgId = j.getLongValue("msgId");
        m.time = j.getLongValue("time");
        m.author = j.getString("author");
        m.conversationId = j.getString("conv");
        m.readStatus = j.getIntValue("read");
        m.customMsgSubType = j.getIntValue("customMsgSubType");
        return m;
    }
}
