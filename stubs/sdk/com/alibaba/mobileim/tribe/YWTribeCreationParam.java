// Stand-in for the Alibaba IM SDK's group creation parameters (com.alibaba.mobileim.tribe.YWTribeCreationParam).
package com.alibaba.mobileim.tribe;

import com.alibaba.mobileim.gingko.model.tribe.YWTribeType;

import java.util.List;

public class YWTribeCreationParam {
    String tribeName;
    YWTribeType tribeType;
    List<String> users;

    public void setTribeName(String tribeName) {
        this.tribeName = tribeName;
    }

    public void setTribeType(YWTribeType tribeType) {
        this.tribeType = tribeType;
    }

    public void setUsers(List<String> users) {
        this.users = users;
    }
}
