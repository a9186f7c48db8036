package com.talletia.ifun.bean;

import com.talletia.ifun.data.local.sqlite.beans.PushMsgBean;

/**
 * 描述:消息の点赞
 */
public class MessagePraiseBean extends PushMsgBean {

}
