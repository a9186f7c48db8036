// Stand-in for the Alibaba IM SDK's login states (com.alibaba.mobileim.login.YWLoginState).
package com.alibaba.mobileim.login;

public enum YWLoginState {
    idle, logining, success, fail;

    public int getValue() {
        return ordinal();
    }
}
