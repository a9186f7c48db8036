/*
 * Registration reply with the new uid, IM id and token pair, all strings.
 */
package com.talletia.ifun.bean;

import com.talletia.http.BaseHttpResultBean;

public class RegistBean extends BaseHttpResultBean {

    public String uid;
    public String IMid;
    public String token;
    public String refreshToken;
}
