/*
 * Publish reply returning a recordId string, the same field name DynamicBean uses for a post id.
 */
package com.talletia.ifun.bean;

import com.talletia.http.BaseHttpResultBean;

public class PublishDynamicResultBean extends BaseHttpResultBean {
    public String recordId;
}
