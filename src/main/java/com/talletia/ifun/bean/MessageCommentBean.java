package com.talletia.ifun.bean;

import com.talletia.ifun.data.local.sqlite.beans.PushMsgBean;

/**
 * 描述:消息の评论
 */
public class MessageCommentBean extends PushMsgBean {

}
