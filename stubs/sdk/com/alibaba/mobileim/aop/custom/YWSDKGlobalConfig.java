// Stand-in for the Alibaba IM SDK's global switches (com.alibaba.mobileim.aop.custom.YWSDKGlobalConfig); the stand-in reads none.
package com.alibaba.mobileim.aop.custom;

import com.alibaba.mobileim.aop.Pointcut;

public class YWSDKGlobalConfig {
    public YWSDKGlobalConfig(Pointcut pointcut) {
    }

    public boolean enableAutoLogin() {
        return false;
    }

    public boolean enableCompressContactHead() {
        return false;
    }

    public boolean enableMsgReadStatus() {
        return true;
    }

    public boolean enableShortcutBadger() {
        return true;
    }
}
