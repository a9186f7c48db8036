// Stand-in for the Alibaba IM SDK's cached friend type (com.alibaba.mobileim.contact.IYWDBContact).
package com.alibaba.mobileim.contact;

public interface IYWDBContact extends IYWContact {
}
