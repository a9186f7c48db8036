// Stand-in for the Alibaba IM SDK's friend service (com.alibaba.mobileim.contact.IYWContactService), backed by the stand-in IM relay.
package com.alibaba.mobileim.contact;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.channel.cloud.contact.YWProfileInfo;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.lib.model.contact.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class IYWContactService {
    private final YWIMCore core;
    private volatile List<IYWDBContact> cache = new ArrayList<>();
    private final Map<String, IYWContact> profiles = new ConcurrentHashMap<>();
    private final List<IYWContactOperateNotifyListener> operateListeners = new CopyOnWriteArrayList<>();
    private final List<IYWContactCacheUpdateListener> cacheListeners = new CopyOnWriteArrayList<>();

    public IYWContactService(YWIMCore core) {
        this.core = core;
    }

    public void addContact(String userId, String appKey, String myName, String reason, IWxCallback callback) {
        core.run(callback, () -> YWIMCore.post("contact/add", "uid", core.userId, "peer", userId, "nick", myName, "reason", reason));
    }

    /**
     * The message argument is not sent to the relay, and appKey is ignored here as in every method
     * of this stub.
     */
    public void ackAddContact(String userId, String appKey, boolean accept, String message, IWxCallback callback) {
        core.run(callback, () -> {
            YWIMCore.post("contact/ack", "uid", core.userId, "peer", userId, "accept", accept);
            return sync();
        });
    }

    public void delContact(String userId, String appKey, IWxCallback callback) {
        core.run(callback, () -> {
            YWIMCore.post("contact/del", "uid", core.userId, "peer", userId);
            return sync();
        });
    }

    public void chgContactRemark(String userId, String appKey, String remark, IWxCallback callback) {
        core.run(callback, () -> {
            YWIMCore.post("contact/remark", "uid", core.userId, "peer", userId, "remark", remark);
            return sync();
        });
    }

    public void syncContacts(IWxCallback callback) {
        core.run(callback, this::sync);
    }

    /**
     * Hands the given list back unchanged. It stores nothing, so getContactsFromCache still
     * returns the list from the last sync.
     */
    public void asynchronousSyncContactsToCacheAndDB(List<IYWDBContact> contacts, IWxCallback callback) {
        core.run(callback, () -> contacts);
    }

    public List<IYWDBContact> getContactsFromCache() {
        return new ArrayList<>(cache);
    }

    public IYWContact getContactProfileInfo(String userId, String appKey) {
        return profiles.get(userId);
    }

    public void updateProfileInfoToServer(YWProfileInfo info, IWxCallback callback) {
        core.run(callback, () -> YWIMCore.post("profile/update", "uid", core.userId, "nick", info.nick, "icon", info.icon, "extra", info.extra));
    }

    public void fetchUserProfile(List<String> userIds, String appKey, IWxCallback callback) {
        fetchUserProfiles(userIds, callback);
    }

    public void fetchUserProfiles(List<String> userIds, IWxCallback callback) {
        core.run(callback, () -> {
            List<YWProfileInfo> infos = new ArrayList<>();
            for (Object o : YWIMCore.post("profile/get", "uid", core.userId, "uids", userIds).getJSONArray("profiles")) {
                JSONObject p = (JSONObject) o;
                YWProfileInfo info = new YWProfileInfo(p.getString("userId"), core.appKey);
                info.nick = p.getString("nick");
                info.icon = p.getString("icon");
                info.extra = p.getString("extra");
                profiles.putIfAbsent(info.userId, new Contact(info.userId, info.appKey, info.nick, info.icon, null));
                infos.add(info);
            }
            return infos;
        });
    }

    public void syncContactsOnlineStatus(List<IYWContact> contacts, IWxCallback callback) {
        core.run(callback, () -> {
            List<String> ids = new ArrayList<>();
            for (IYWContact c : contacts) {
                ids.add(c.getUserId());
            }
            JSONObject status = YWIMCore.post("online", "uid", core.userId, "uids", ids).getJSONObject("status");
            HashMap<String, YWOnlineContact> result = new HashMap<>();
            for (String id : ids) {
                result.put(id, new YWOnlineContact(status.getIntValue(id)));
            }
            return result;
        });
    }

    public void addContactOperateNotifyListener(IYWContactOperateNotifyListener listener) {
        operateListeners.add(listener);
    }

    public void removeContactOperateNotifyListener(IYWContactOperateNotifyListener listener) {
        operateListeners.remove(listener);
    }

    public void addContactCacheUpdateListener(IYWContactCacheUpdateListener listener) {
        cacheListeners.add(listener);
    }

    public void removeContactCacheUpdateListener(IYWContactCacheUpdateListener listener) {
        cacheListeners.remove(listener);
    }

    /** Reloads the friend list from the relay into the cache (worker or poller thread). */
    public List<IYWDBContact> sync() throws YWIMCore.Fail {
        List<IYWDBContact> list = new ArrayList<>();
        for (Object o : YWIMCore.post("contacts", "uid", core.userId).getJSONArray("contacts")) {
            JSONObject c = (JSONObject) o;
            Contact contact = new Contact(c.getString("userId"), core.appKey, c.getString("nick"), c.getString("icon"), c.getString("remark"));
            profiles.put(contact.getUserId(), contact);
            list.add(contact);
        }
        cache = list;
        YWIMCore.ui(() -> {
            for (IYWContactCacheUpdateListener l : cacheListeners) {
                l.onFriendCacheUpdate(core.userId, core.appKey);
            }
        });
        return list;
    }

    /** A friend notice from the relay: refreshes the cache, then tells the listeners on the main thread. */
    public void onEvent(JSONObject event) throws YWIMCore.Fail {
        String type = event.getString("type");
        sync();
        IYWContact from = new Contact(event.getString("from"), core.appKey, event.getString("nick"), null, null);
        YWIMCore.ui(() -> {
            for (IYWContactOperateNotifyListener l : operateListeners) {
                switch (type) {
                    case "contactAddRequest": l.onVerifyAddRequest(from, event.getString("reason")); break;
                    case "contactAccepted": l.onAcceptVerifyRequest(from); break;
                    case "contactDenied": l.onDenyVerifyRequest(from); break;
                    case "contactDeleted": l.onDeleteOKNotify(from); break;
                    default: break;
                }
            }
        });
    }
}
