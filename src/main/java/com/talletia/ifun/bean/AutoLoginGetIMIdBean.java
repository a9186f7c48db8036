/*
 * Auto-login reply with a numeric uid, user name, IM id and the token pair.
 */
package com.talletia.ifun.bean;

import com.talletia.http.BaseHttpResultBean;

public class AutoLoginGetIMIdBean extends BaseHttpResultBean {

    public long uid;
    public String userName;
    public String imId;
    public String token;
    public String refreshToken;

    /**
     * Prints every field, both tokens included, so logging this object puts the token values in
     * the output.
     */
    @Override
    public String toString() {
        return "AutoLoginGetIMIdBean{" +
                "uid=" + uid +
                ", userName='" + userName + '\'' +
                ", imId='" + imId + '\'' +
                ", token='" + token + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                '}';
    }
}
