/*
 * Login reply with IM id, token pair and profile fields, uid included, all as strings.
 */
package com.talletia.ifun.bean;

import com.talletia.http.BaseHttpResultBean;

public class LoginBean extends BaseHttpResultBean {

    public String IMid;
    public String token;
    public String birthday;
    public String gender;
    public String headUrl;
    public String nickName;
    public String uid;
    public String refreshToken;
    public String userAlias;
    public String bindedPhone;

    /**
     * Includes both tokens but leaves out userAlias and bindedPhone.
     */
    @Override
    public String toString() {
        return "LoginBean{" +
                "IMid='" + IMid + '\'' +
                ", token='" + token + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", birthday='" + birthday + '\'' +
                ", gender='" + gender + '\'' +
                ", headUrl='" + headUrl + '\'' +
                ", nickName='" + nickName + '\'' +
                ", uid='" + uid + '\'' +
                '}';
    }
}
