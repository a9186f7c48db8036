// Stand-in for the Alibaba IM SDK's group service (com.alibaba.mobileim.tribe.IYWTribeService), backed by the stand-in IM relay.
package com.alibaba.mobileim.tribe;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeMember;
import com.alibaba.mobileim.gingko.presenter.tribe.IYWTribeChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IYWTribeService {
    private final YWIMCore core;
    private volatile List<YWTribe> tribes = new ArrayList<>();
    private final List<IYWTribeChangeListener> listeners = new CopyOnWriteArrayList<>();

    public IYWTribeService(YWIMCore core) {
        this.core = core;
    }

    public void getAllTribesFromServer(IWxCallback callback) {
        core.run(callback, this::sync);
    }

    public List<YWTribe> getAllTribes() {
        return new ArrayList<>(tribes);
    }

    public YWTribe getTribe(long tribeId) {
        for (YWTribe t : tribes) {
            if (t.getTribeId() == tribeId) {
                return t;
            }
        }
        return null;
    }

    public void getMembers(IWxCallback callback, long tribeId) {
        getMembersFromServer(callback, tribeId);
    }

    public void getMembersFromServer(IWxCallback callback, long tribeId) {
        core.run(callback, () -> {
            List<YWTribeMember> members = new ArrayList<>();
            for (Object o : YWIMCore.post("tribe/members", "uid", core.userId, "tribeId", tribeId).getJSONArray("members")) {
                JSONObject m = (JSONObject) o;
                members.add(new YWTribeMember(m.getString("userId"), m.getString("nick")));
            }
            return members;
        });
    }

    public void createTribe(IWxCallback callback, YWTribeCreationParam param) {
        core.run(callback, () -> {
            YWTribe tribe = new YWTribe(YWIMCore.post("tribe/create", "uid", core.userId, "name", param.tribeName,
                    "type", String.valueOf(param.tribeType), "users", param.users).getJSONObject("tribe"));
            sync();
            return tribe;
        });
    }

    public void inviteMembers(long tribeId, List<IYWContact> contacts, IWxCallback callback) {
        core.run(callback, () -> {
            List<String> ids = new ArrayList<>();
            for (IYWContact c : contacts) {
                ids.add(c.getUserId());
            }
            YWIMCore.post("tribe/invite", "uid", core.userId, "tribeId", tribeId, "users", ids);
            sync();
            return ids;
        });
    }

    public void expelMember(long tribeId, YWTribeMember member, IWxCallback callback) {
        change(callback, "tribe/expel", tribeId, "member", member.getUserId());
    }

    public void modifyTribeInfo(IWxCallback callback, long tribeId, String name, String notice) {
        change(callback, "tribe/modify", tribeId, "name", name, "notice", notice);
    }

    public void disbandTribe(IWxCallback callback, long tribeId) {
        change(callback, "tribe/disband", tribeId);
    }

    public void addTribeListener(IYWTribeChangeListener listener) {
        listeners.add(listener);
    }

    public void removeTribeListener(IYWTribeChangeListener listener) {
        listeners.remove(listener);
    }

    private void change(IWxCallback callback, String path, long tribeId, Object... more) {
        core.run(callback, () -> {
            Object[] kv = new Object[4 + more.length];
            kv[0] = "uid";
            kv[1] = core.userId;
            kv[2] = "tribeId";
            kv[3] = tribeId;
            System.arraycopy(more, 0, kv, 4, more.length);
            YWIMCore.post(path, kv);
            sync();
            return tribeId;
        });
    }

    /** Reloads the user's groups from the relay into the cache (worker or poller thread). */
    public List<YWTribe> sync() throws YWIMCore.Fail {
        List<YWTribe> list = new ArrayList<>();
        for (Object o : YWIMCore.post("tribes", "uid", core.userId).getJSONArray("tribes")) {
            list.add(new YWTribe((JSONObject) o));
        }
        tribes = list;
        return list;
    }

    /** A group notice from the relay: refreshes the cache, then tells the listeners on the main thread. */
    public void onEvent(JSONObject event) throws YWIMCore.Fail {
        String type = event.getString("type");
        sync();
        YWTribe snapshot = new YWTribe(event.getJSONObject("tribe"));
        YWTribe tribe = getTribe(snapshot.getTribeId()) != null ? getTribe(snapshot.getTribeId()) : snapshot;
        YWTribeMember member = new YWTribeMember(event.getString("member"), event.getString("nick"));
        YWIMCore.ui(() -> {
            for (IYWTribeChangeListener l : listeners) {
                switch (type) {
                    case "tribeInvite": l.onInvite(tribe, member); break;
                    case "tribeJoin": l.onUserJoin(tribe, member); break;
                    case "tribeQuit": l.onUserQuit(tribe, member); break;
                    case "tribeRemoved": l.onUserRemoved(tribe, member); break;
                    case "tribeDestroyed": l.onTribeDestroyed(tribe); break;
                    case "tribeUpdated": l.onTribeInfoUpdated(tribe); break;
                    // This stub never calls onTribeManagerChanged or onTribeRoleChanged, while the
                    // SDK reports manager and role changes through them.
                    default: break;
                }
            }
        });
    }
}
