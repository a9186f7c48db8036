/*
 * Carries one reply or comment notification as public String fields with no accessors, so callers
 * read and write the fields directly. Every value, including timeStamp and markRead, is kept as
 * text, and toString prints all eleven fields in declaration order.
 */
package com.talletia.ifun.data.local.sqlite.beans;

public class PushMsgBean {
    /**
     * Row key as text. Like every field here, it is null until assigned.
     */
    public String _id;
    //接收类型
    public String msgType;
    //时间
    public String timeStamp;
    //回复用户昵称
    public String replierNickName;
    //回复用户id
    public String replierUid;
    //回复用户头像
    public String replierHeadUrl;
    //被回复用户的id
    public String byReplierUid;
    /**
     * recordId and picUrl are plain strings that are printed by toString like the rest.
     */
    public String recordId;
    public String picUrl;
    //评论内容
    public String commentContent;
    //标记是否已读
    public String markRead;

    @Override
    public String toString() {
        return "PushMsgBean{" +
                "_id='" + _id + '\'' +
                ", msgType='" + msgType + '\'' +
                ", timeStamp='" + timeStamp + '\'' +
                ", replierNickName='" + replierNickName + '\'' +
                ", replierUid='" + replierUid + '\'' +
                ", replierHeadUrl='" + replierHeadUrl + '\'' +
                ", byReplierUid='" + byReplierUid + '\'' +
                ", recordId='" + recordId + '\'' +
                ", picUrl='" + picUrl + '\'' +
                ", commentContent='" + commentContent + '\'' +
                ", markRead='" + markRead + '\'' +
                '}';
    }
}
