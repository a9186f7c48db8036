// Stand-in for the Alibaba IM SDK's friend request listener (com.alibaba.mobileim.contact.IYWContactOperateNotifyListener).
package com.alibaba.mobileim.contact;

public interface IYWContactOperateNotifyListener {
    void onVerifyAddRequest(IYWContact contact, String reason);

    void onAcceptVerifyRequest(IYWContact contact);

    void onSyncAddOKNotify(IYWContact contact);

    void onDeleteOKNotify(IYWContact contact);

    void onNotifyAddOK(IYWContact contact);

    void onDenyVerifyRequest(IYWContact contact);
}
