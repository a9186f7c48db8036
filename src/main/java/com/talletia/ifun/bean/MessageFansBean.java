package com.talletia.ifun.bean;

/**
 * 描述:消息の粉丝
 */
public class MessageFansBean {

}
