// Stand-in for the Alibaba IM SDK's friend-cache listener (com.alibaba.mobileim.contact.IYWContactCacheUpdateListener).
package com.alibaba.mobileim.contact;

public interface IYWContactCacheUpdateListener {
    void onFriendCacheUpdate(String userId, String appKey);
}
