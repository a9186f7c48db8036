/*
 * Local user record combining login type, token pair, IM id, uid, profile fields and credentials.
 * Besides the empty constructor, the others set login type, token and IM id, optionally with a
 * refresh token; every other field stays null for callers to fill.
 */
package com.talletia.ifun.bean;

import com.talletia.ifun.manager.UserManager;

public class UserInfoEntity {

    public UserManager.LoginType loginType;
    public String token, refreshToken;
    public String imId;
    public String uid;
    public String avatarUrl;//头像
    public String nickname;//昵称

    public String bindedPhone;

    public String userName;//暂定手机号码、邮箱、QQ 、微信
    public String password;//密码
    public String userAlias;
    public String gender; //	性别
    public String birthday; //	生日

    public UserInfoEntity() {
    }

    public UserInfoEntity(UserManager.LoginType loginType, String token, String imId) {
        this.loginType = loginType;
        this.token = token;
        this.imId = imId;
    }

    public UserInfoEntity(UserManager.LoginType loginType, String token, String refreshToken, String imId) {
        this.loginType = loginType;
        this.token = token;
        this.refreshToken = refreshToken;
        this.imId = imId;
    }

}
