// Stand-in for the Alibaba IM SDK's contact factory (com.alibaba.mobileim.contact.YWContactFactory).
package com.alibaba.mobileim.contact;

import com.alibaba.mobileim.lib.model.contact.Contact;

public class YWContactFactory {
    public static IYWContact createAPPContact(String userId, String appKey) {
        return new Contact(userId, appKey, null, null, null);
    }
}
