// Stand-in for the Alibaba IM SDK's group kinds (com.alibaba.mobileim.gingko.model.tribe.YWTribeType).
package com.alibaba.mobileim.gingko.model.tribe;

public enum YWTribeType {
    CHATTING_TRIBE, CHATTING_GROUP
}
