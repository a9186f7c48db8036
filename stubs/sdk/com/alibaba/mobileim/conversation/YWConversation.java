// Stand-in for the Alibaba IM SDK's conversation (com.alibaba.mobileim.conversation.YWConversation), also its own message sender and loader.
package com.alibaba.mobileim.conversation;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.channel.event.IWxCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds a live message list (oldest first) kept in step with the relay. */
public class YWConversation {
    private final YWIMCore core;
    private final String conversationId;
    private final String peer;
    private final boolean tribe;
    private final List<YWMessage> messages = new ArrayList<>();
    private final List<IYWMessageListener> messageListeners = new CopyOnWriteArrayList<>();
    private final List<IYWConversationUnreadChangeListener> unreadListeners = new CopyOnWriteArrayList<>();
    private volatile int unread;

    YWConversation(YWIMCore core, String conversationId, String peer, boolean tribe) {
        this.core = core;
        this.conversationId = conversationId;
        this.peer = peer;
        this.tribe = tribe;
    }

    public YWConversation getMessageSender() {
        return this;
    }

    public YWConversation getMessageLoader() {
        return this;
    }

    public String getConversationId() {
        return conversationId;
    }

    public YWConversationType getConversationType() {
        return tribe ? YWConversationType.Tribe : YWConversationType.P2P;
    }

    public int getUnreadCount() {
        return unread;
    }

    public void addUnreadChangeListener(IYWConversationUnreadChangeListener listener) {
        unreadListeners.add(listener);
    }

    public void removeUnreadChangeListener(IYWConversationUnreadChangeListener listener) {
        unreadListeners.remove(listener);
    }

    public void addMessageListener(IYWMessageListener listener) {
        messageListeners.add(listener);
    }

    public void removeMessageListener(IYWMessageListener listener) {
        messageListeners.remove(listener);
    }

    public void sendMessage(YWMessage message, long timeoutSeconds, IWxCallback callback) {
        core.run(callback, () -> {
            JSONObject r = YWIMCore.post("msg/send", "uid", core.userId, tribe ? "tribeId" : "to", tribe ? (Object) Long.parseLong(peer) : peer,
                    "msg", message.toJson());
            message.msgId = r.getLongValue("msgId");
            message.time = r.getLongValue("time");
            message.conversationId = conversationId;
            message.setMsgReadStatus(1);
            message.setMessageAuthor(com.alibaba.mobileim.contact.YWContactFactory.createAPPContact(core.userId, core.appKey));
            if (message.needSave && !message.locallyHidden && !message.transparent()) {
                YWIMCore.ui(() -> {
                    messages.add(message);
                    itemsChanged(false);
                });
            }
            return message;
        });
    }

    public void setMsgReadedStatusToServer(YWMessage message, IWxCallback callback) {
        message.setMsgReadStatus(1);
        core.run(callback, () -> {
            int left = YWIMCore.post("msg/read", "uid", core.userId, "conv", conversationId, "msgId", message.msgId).getIntValue("unread");
            YWIMCore.ui(() -> setUnread(left));
            return message;
        });
    }

    /** Loads the newest page; the returned live list is filled before the callback runs. */
    public List<YWMessage> loadMessage(int count, IWxCallback callback) {
        core.run(callback, () -> {
            List<YWMessage> page = fetch(0, count);
            YWIMCore.ui(() -> {
                long last = page.isEmpty() ? 0 : page.get(page.size() - 1).msgId;
                List<YWMessage> newer = new ArrayList<>();
                for (YWMessage m : messages) {
                    if (m.msgId > last) {
                        newer.add(m);
                    }
                }
                messages.clear();
                messages.addAll(page);
                messages.addAll(newer);
            });
            return page;
        });
        return messages;
    }

    /** Loads the page before the oldest message held and puts it in front of the live list. */
    public void loadMoreMessage(IWxCallback callback) {
        long before = messages.isEmpty() ? 0 : messages.get(0).msgId;
        core.run(callback, () -> {
            List<YWMessage> page = fetch(before, 20);
            YWIMCore.ui(() -> messages.addAll(0, page));
            return page;
        });
    }

    public void loadAllImageMessage(IWxCallback callback) {
        core.run(callback, () -> {
            List<YWMessage> images = new ArrayList<>();
            for (YWMessage m : fetch(0, Integer.MAX_VALUE)) {
                int t = m.getSubType();
                String content = m.getContent();
                if (t == 1 || t == 4 || t == 6 || ((t == 66 || t == 17) && content != null && content.startsWith("image"))) {
                    images.add(m);
                }
            }
            return images;
        });
    }

    public void deleteMessage(YWMessage message) {
        messages.removeIf(m -> m.msgId == message.msgId);
        itemsChanged(false);
        core.run(null, () -> YWIMCore.post("msg/delete", "uid", core.userId, "conv", conversationId, "msgId", message.msgId));
    }

    public void deleteAllMessage() {
        messages.clear();
        itemsChanged(false);
        setUnread(0);
        core.run(null, () -> YWIMCore.post("msg/delete", "uid", core.userId, "conv", conversationId, "msgId", 0));
    }

    private List<YWMessage> fetch(long before, int count) throws YWIMCore.Fail {
        List<YWMessage> page = new ArrayList<>();
        for (Object o : YWIMCore.post("msg/load", "uid", core.userId, "conv", conversationId, "before", before, "count", count)
                .getJSONArray("messages")) {
            page.add(YWMessage.fromJson((JSONObject) o));
        }
        return page;
    }

    /** Main thread: a message for this conversation came from the relay. */
    void arrived(YWMessage message, int unreadNow) {
        boolean known = false;
        for (YWMessage m : messages) {
            known |= m.msgId == message.msgId;
        }
        if (!known) {
            messages.add(message);
        }
        setUnread(unreadNow);
        itemsChanged(true);
    }

    private void itemsChanged(boolean coming) {
        for (IYWMessageListener l : messageListeners) {
            if (coming) {
                l.onItemComing();
            }
            l.onItemUpdated();
        }
    }

    void setUnread(int count) {
        if (count != unread) {
            unread = count;
            for (IYWConversationUnreadChangeListener l : unreadListeners) {
                l.onUnreadChange();
            }
        }
    }

    int cachedBytes() {
        int n = 0;
        for (YWMessage m : messages) {
            n += m.getContent() == null ? 0 : m.getContent().length();
        }
        return n;
    }

    void clearCache() {
        messages.clear();
        itemsChanged(false);
    }
}
