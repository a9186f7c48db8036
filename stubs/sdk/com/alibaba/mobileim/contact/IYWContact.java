// Stand-in for the Alibaba IM SDK's contact type (com.alibaba.mobileim.contact.IYWContact).
package com.alibaba.mobileim.contact;

public interface IYWContact {
    String getUserId();

    String getAppKey();

    String getAvatarPath();

    String getShowName();
}
