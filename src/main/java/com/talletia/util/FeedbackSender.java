package com.talletia.util;

import com.alibaba.fastjson.JSONObject;

/**
 * The feedback form of SuggestionFeedbackActivity, sent as the "json" field (code as "MSG", as the
 * update check sends its own).
 */
public class FeedbackSender {
    private final JSONObject json = new JSONObject(true);

    public void setUserId(String userId) {
        json.put("userId", userId);
    }

    public void setCode(int code) {
        json.put("MSG", String.valueOf(code));
    }

    public void setTitle(String title) {
        json.put("title", title);
    }

    public void setVersion(String version) {
        json.put("ver", version);
    }

    public void setRating(int rating) {
        json.put("rating", rating);
    }

    public void setContent(String content) {
        json.put("content", content);
    }

    public String toJson() {
        return json.toJSONString();
    }
}
