// Stand-in for Umeng push's tag manager (com.umeng.message.tag.TagManager): tags are sent to the stand-in push server.
package com.umeng.message.tag;

import com.umeng.message.PushAgent;
import com.umeng.message.common.inter.ITagManager;

public class TagManager {
    private final PushAgent agent;

    public TagManager(PushAgent agent) {
        this.agent = agent;
    }

    public interface TCallBack {
        void onMessage(boolean isSuccess, ITagManager.Result result);
    }

    /** The callback runs on a worker thread. */
    public void addTags(TCallBack callback, String... tags) {
        agent.call("tags/add", (ok, answer) -> {
            ITagManager.Result r = new ITagManager.Result();
            r.status = ok ? "ok" : "fail";
            r.remain = ok ? answer.getIntValue("remain") : 0;
            if (callback != null) {
                callback.onMessage(ok, r);
            }
        }, "tags", tags);
    }
}
