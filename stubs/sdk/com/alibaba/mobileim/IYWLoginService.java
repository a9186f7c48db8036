// Stand-in for the Alibaba IM SDK's login service (com.alibaba.mobileim.IYWLoginService); logs the core's user in at the stand-in IM relay.
package com.alibaba.mobileim;

import com.alibaba.mobileim.channel.event.IWxCallback;

public class IYWLoginService {
    private final YWIMCore core;

    IYWLoginService(YWIMCore core) {
        this.core = core;
    }

    public void login(YWLoginParam param, IWxCallback callback) {
        core.login(param, callback);
    }

    public void logout(IWxCallback callback) {
        core.logout(callback);
    }
}
