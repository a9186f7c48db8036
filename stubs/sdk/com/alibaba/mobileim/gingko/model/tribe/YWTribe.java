// Stand-in for the Alibaba IM SDK's group (com.alibaba.mobileim.gingko.model.tribe.YWTribe), read from the stand-in IM relay.
package com.alibaba.mobileim.gingko.model.tribe;

import com.alibaba.fastjson.JSONObject;

public class YWTribe {
    private final long tribeId;
    private final String tribeName;
    private final int memberCount;

    public YWTribe(JSONObject json) {
        tribeId = json.getLongValue("tribeId");
        tribeName = json.getString("name");
        memberCount = json.getIntValue("memberCount");
    }

    public long getTribeId() {
        return tribeId;
    }

    public String getTribeName() {
        return tribeName;
    }

    public int getMemberCount() {
        return memberCount;
    }
}
