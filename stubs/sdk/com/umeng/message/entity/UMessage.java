// Stand-in for Umeng push's message (com.umeng.message.entity.UMessage), built from the stand-in push server's JSON.
package com.umeng.message.entity;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class UMessage {
    public String msg_id;
    public String display_type;
    public String title;
    public String text;
    public String ticker;
    public String custom;
    public String after_open;
    public String url;
    public String activity;
    public int builder_id;
    public Map<String, String> extra;
    private final JSONObject raw;

    /**
     * The SDK's constructor takes an org.json JSONObject; this stub takes a fastjson one, and
     * getRaw returns that.
     */
    public UMessage(JSONObject json) {
        raw = json;
        msg_id = json.getString("msg_id");
        display_type = json.getString("display_type");
        JSONObject body = json.containsKey("body") ? json.getJSONObject("body") : json;
        title = body.getString("title");
        text = body.getString("text");
        ticker = body.getString("ticker");
        custom = body.getString("custom");
        after_open = body.getString("after_open");
        url = body.getString("url");
        activity = body.getString("activity");
        builder_id = body.getIntValue("builder_id");
        if (json.containsKey("extra")) {
            extra = new HashMap<>();
            for (Map.Entry<String, Object> e : json.getJSONObject("extra").entrySet()) {
                extra.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
    }

    public JSONObject getRaw() {
        return raw;
    }
}
