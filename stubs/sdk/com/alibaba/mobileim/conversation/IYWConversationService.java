// Stand-in for the Alibaba IM SDK's conversation service (com.alibaba.mobileim.conversation.IYWConversationService), also its own conversation creator.
package com.alibaba.mobileim.conversation;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.mobileim.IYWP2PPushListener;
import com.alibaba.mobileim.IYWTribePushListener;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.YWContactFactory;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** P2P conversations are keyed by the peer's user id, group ones by "tribe" + group id. */
public class IYWConversationService {
    private final YWIMCore core;
    private final Map<String, YWConversation> conversations = new LinkedHashMap<>();
    private final List<IYWP2PPushListener> p2pListeners = new CopyOnWriteArrayList<>();
    private final List<IYWTribePushListener> tribeListeners = new CopyOnWriteArrayList<>();

    public IYWConversationService(YWIMCore core) {
        this.core = core;
    }

    public void addP2PPushListener(IYWP2PPushListener listener) {
        p2pListeners.add(listener);
    }

    public void removeP2PPushListener(IYWP2PPushListener listener) {
        p2pListeners.remove(listener);
    }

    public void addTribePushListener(IYWTribePushListener listener) {
        tribeListeners.add(listener);
    }

    public void removeTribePushListener(IYWTribePushListener listener) {
        tribeListeners.remove(listener);
    }

    public synchronized List<YWConversation> getConversationList() {
        return new ArrayList<>(conversations.values());
    }

    public synchronized YWConversation getConversationByConversationId(String conversationId) {
        return conversations.get(conversationId);
    }

    public YWConversation getConversationByUserId(String userId) {
        return getConversationByConversationId(userId);
    }

    public YWConversation getTribeConversation(long tribeId) {
        return getConversationByConversationId("tribe" + tribeId);
    }

    public IYWConversationService getConversationCreater() {
        return this;
    }

    public YWConversation createConversationIfNotExist(IYWContact contact) {
        return conversation(contact.getUserId(), false);
    }

    public YWConversation createTribeConversation(long tribeId) {
        return conversation(String.valueOf(tribeId), true);
    }

    private synchronized YWConversation conversation(String peer, boolean tribe) {
        String id = tribe ? "tribe" + peer : peer;
        return conversations.computeIfAbsent(id, k -> new YWConversation(core, k, peer, tribe));
    }

    /** Loads the user's conversations and their unread counts from the relay (at login). */
    public void sync() throws YWIMCore.Fail {
        for (Object o : YWIMCore.post("convs", "uid", core.userId).getJSONArray("convs")) {
            JSONObject c = (JSONObject) o;
            YWConversation conversation = conversation(c.getString("peer"), c.getBooleanValue("tribe"));
            int unread = c.getIntValue("unread");
            YWIMCore.ui(() -> conversation.setUnread(unread));
        }
    }

    /** Poller thread: a message from the relay; handed to its conversation and the push listeners on the main thread. */
    public void onIncoming(JSONObject json) {
        YWMessage message = YWMessage.fromJson(json);
        boolean tribe = json.containsKey("tribeId");
        YWConversation conversation = conversation(tribe ? json.getString("tribeId") : message.getAuthorUserId(), tribe);
        YWTribe found = tribe ? core.getTribeService().getTribe(json.getLongValue("tribeId")) : null;
        YWTribe group = found != null || !tribe ? found : new YWTribe(json.getJSONObject("tribe"));
        IYWContact known = core.getContactService().getContactProfileInfo(message.getAuthorUserId(), core.appKey);
        IYWContact author = known != null ? known : YWContactFactory.createAPPContact(message.getAuthorUserId(), core.appKey);
        YWIMCore.ui(() -> {
            if (!message.transparent()) {
                conversation.arrived(message, json.getIntValue("unread"));
            }
            List<YWMessage> list = new ArrayList<>();
            list.add(message);
            if (tribe) {
                for (IYWTribePushListener l : tribeListeners) {
                    l.onPushMessage(group, list);
                }
            } else {
                for (IYWP2PPushListener l : p2pListeners) {
                    l.onPushMessage(author, list);
                }
            }
        });
    }

    public double cachedBytes() {
        double n = 0;
        for (YWConversation c : getConversationList()) {
            n += c.cachedBytes();
        }
        return n;
    }

    public void clearCache() {
        for (YWConversation c : getConversationList()) {
            c.clearCache();
        }
    }
}
