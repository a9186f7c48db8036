/*
 * Server reply to adding a comment, carrying the new commentId.
 */
package com.talletia.ifun.bean;

import com.talletia.http.BaseHttpResultBean;

public class AddCommentResultBean extends BaseHttpResultBean {
    public String commentId;
}
