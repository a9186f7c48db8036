// Stand-in for the Alibaba IM SDK's result callback (com.alibaba.mobileim.channel.event.IWxCallback); called on the main thread.
package com.alibaba.mobileim.channel.event;

public interface IWxCallback {
    void onSuccess(Object... result);

    void onError(int code, String info);

    void onProgress(int progress);
}
