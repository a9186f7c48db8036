// Stand-in for the Alibaba IM SDK's login parameters (com.alibaba.mobileim.YWLoginParam).
package com.alibaba.mobileim;

public class YWLoginParam {
    /**
     * This stub's login reads only the password; userId and autoLogin go unread.
     */
    final String userId;
    final String password;
    boolean autoLogin;

    private YWLoginParam(String userId, String password) {
        this.userId = userId;
        this.password = password;
    }

    public static YWLoginParam createLoginParam(String userId, String password) {
        return new YWLoginParam(userId, password);
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }
}
