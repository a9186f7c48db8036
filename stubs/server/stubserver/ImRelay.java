// Stand-in for the IM cloud behind the mobileim stand-in (host im.stub.example): accounts, friends, groups, messages, polled notices.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** POST /im/<call> with JSON; messages are kept per user, notices queued per user until the client polls past them. */
public final class ImRelay {
    private static final class User {
        String pwd, nick = "", icon = "", extra = "";
        boolean online;
        long lastPoll, seq;
        final List<JSONObject> events = new ArrayList<>();
        final Map<String, String> contacts = new LinkedHashMap<>();          // friend -> remark
        final Map<String, List<JSONObject>> convs = new LinkedHashMap<>();   // conversation id -> messages
    }

    private static final class Tribe {
        long id;
        String name, notice = "", owner;
        final Set<String> members = new LinkedHashSet<>();
    }

    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static final Map<String, User> USERS = new HashMap<>();
    private static final Map<Long, Tribe> TRIBES = new LinkedHashMap<>();
    private static final Set<String> REQUESTS = new HashSet<>();   // "from>to"
    private static long nextTribe = 10001, nextMsg = 1;

    public static boolean handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        if (!host.equals("im.stub.example") || !path.startsWith("/im/")) {
            return false;
        }
        JSONObject in = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject out;
        synchronized (ImRelay.class) {
            try {
                out = call(path.substring(4), in == null ? new JSONObject() : in);
                out.put("code", 0);
            } catch (Fail f) {
                out = new JSONObject();
                out.put("code", f.code);
                out.put("msg", f.getMessage());
            }
        }
        byte[] body = out.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
        return true;
    }

    private static JSONObject call(String api, JSONObject in) {
        JSONObject out = new JSONObject();
        String uid = in.getString("uid");
        User me = api.equals("login") ? null : user(uid);
        switch (api) {
            case "login": {
                // Accounts are the OpenIM users the app added; an id never added gets an account on first login.
                String pwd = in.getString("pwd"), known = StandInServer.openImPassword(uid);
                if (uid == null || uid.isEmpty()) throw new Fail(1, "empty user id");
                me = USERS.computeIfAbsent(uid, k -> new User());
                if (known != null || me.pwd == null) me.pwd = known != null ? known : pwd;
                if (!me.pwd.equals(pwd)) throw new Fail(2, "password error");
                me.online = true;
                me.lastPoll = System.currentTimeMillis();
                break;
            }
            case "logout":
                me.online = false;
                break;
            case "poll": {
                long since = in.getLongValue("since");
                me.lastPoll = System.currentTimeMillis();
                me.events.removeIf(e -> e.getLongValue("seq") <= since);
                out.put("events", new JSONArray(new ArrayList<>(me.events)));
                break;
            }
            case "contacts": {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String> c : me.contacts.entrySet()) {
                    JSONObject j = profile(c.getKey());
                    j.put("remark", c.getValue());
                    list.add(j);
                }
                out.put("contacts", list);
                break;
            }
            case "contact/add": {
                String peer = in.getString("peer");
                User p = user(peer);
                if (!me.contacts.containsKey(peer) && !peer.equals(uid)) {
                    REQUESTS.add(uid + ">" + peer);
                    event(p, "contactAddRequest", "from", uid, "nick", in.getString("nick"), "reason", in.getString("reason"));
                }
                break;
            }
            case "contact/ack": {
                String peer = in.getString("peer");
                if (!REQUESTS.remove(peer + ">" + uid)) throw new Fail(5, "no request from " + peer);
                boolean accept = in.getBooleanValue("accept");
                if (accept) {
                    me.contacts.putIfAbsent(peer, "");
                    user(peer).contacts.putIfAbsent(uid, "");
                }
                event(user(peer), accept ? "contactAccepted" : "contactDenied", "from", uid, "nick", me.nick);
                break;
            }
            case "contact/del": {
                String peer = in.getString("peer");
                me.contacts.remove(peer);
                if (user(peer).contacts.remove(uid) != null) event(user(peer), "contactDeleted", "from", uid, "nick", me.nick);
                break;
            }
            case "contact/remark":
                if (me.contacts.containsKey(in.getString("peer"))) me.contacts.put(in.getString("peer"), in.getString("remark"));
                break;
            case "profile/get": {
                JSONArray list = new JSONArray();
                for (Object id : in.getJSONArray("uids")) list.add(profile(String.valueOf(id)));
                out.put("profiles", list);
                break;
            }
            case "profile/update":
                if (in.getString("nick") != null) me.nick = in.getString("nick");
                if (in.getString("icon") != null) me.icon = in.getString("icon");
                if (in.getString("extra") != null) me.extra = in.getString("extra");
                break;
            case "online": {
                JSONObject status = new JSONObject();
                for (Object id : in.getJSONArray("uids")) {
                    User u = USERS.get(String.valueOf(id));
                    boolean on = u != null && u.online && System.currentTimeMillis() - u.lastPoll < 10000;
                    status.put(String.valueOf(id), on ? 0 : 1);
                }
                out.put("status", status);
                break;
            }
            case "tribes": {
                JSONArray list = new JSONArray();
                for (Tribe t : TRIBES.values()) if (t.members.contains(uid)) list.add(tribeJson(t));
                out.put("tribes", list);
                break;
            }
            case "tribe/create": {
                Tribe t = new Tribe();
                t.id = nextTribe++;
                t.name = in.getString("name");
                t.owner = uid;
                t.members.add(uid);
                TRIBES.put(t.id, t);
                invite(t, uid, in.getJSONArray("users"));
                out.put("tribe", tribeJson(t));
                break;
            }
            case "tribe/members": {
                JSONArray list = new JSONArray();
                for (String m : member(in, uid).members) list.add(profile(m));
                out.put("members", list);
                break;
            }
            case "tribe/invite":
                invite(member(in, uid), uid, in.getJSONArray("users"));
                break;
            case "tribe/expel": {
                Tribe t = owned(in, uid);
                String m = in.getString("member");
                if (m.equals(uid) || !t.members.remove(m)) throw new Fail(7, m + " cannot be removed");
                for (String x : t.members) if (!x.equals(uid)) tribeEvent(t, x, "tribeRemoved", m);
                tribeEvent(t, m, "tribeRemoved", m);
                break;
            }
            case "tribe/modify": {
                Tribe t = member(in, uid);
                if (in.getString("name") != null && !in.getString("name").isEmpty()) t.name = in.getString("name");
                if (in.getString("notice") != null) t.notice = in.getString("notice");
                for (String x : t.members) if (!x.equals(uid)) tribeEvent(t, x, "tribeUpdated", uid);
                break;
            }
            case "tribe/disband": {
                Tribe t = owned(in, uid);
                TRIBES.remove(t.id);
                for (String x : t.members) if (!x.equals(uid)) tribeEvent(t, x, "tribeDestroyed", uid);
                break;
            }
            case "msg/send": {
                JSONObject m = in.getJSONObject("msg");
                m.put("msgId", nextMsg++);
                m.put("time", System.currentTimeMillis());
                m.put("author", uid);
                boolean keep = m.getBooleanValue("needSave") && m.getIntValue("transparent") != 1;
                Tribe t = in.containsKey("tribeId") ? member(in, uid) : null;
                List<String> to = new ArrayList<>();
                if (t != null) {
                    for (String x : t.members) if (!x.equals(uid)) to.add(x);
                } else {
                    user(in.getString("to"));
                    to.add(in.getString("to"));
                }
                if (keep) store(me, t != null ? "tribe" + t.id : to.get(0), m, 1);
                for (String r : to) {
                    String conv = t != null ? "tribe" + t.id : uid;
                    JSONObject copy = keep ? store(user(r), conv, m, 0) : copy(m, conv, 0);
                    JSONObject e = new JSONObject(new LinkedHashMap<>(copy));
                    e.put("unread", unread(user(r), conv, r));
                    if (t != null) {
                        e.put("tribeId", t.id);
                        e.put("tribe", tribeJson(t));
                    }
                    event(user(r), "msg", "msg", e);
                }
                out.put("msgId", m.get("msgId"));
                out.put("time", m.get("time"));
                break;
            }
            case "msg/load": {
                List<JSONObject> all = me.convs.getOrDefault(in.getString("conv"), new ArrayList<>());
                long before = in.getLongValue("before");
                List<JSONObject> page = new ArrayList<>();
                for (JSONObject m : all) if (before == 0 || m.getLongValue("msgId") < before) page.add(m);
                int count = in.getIntValue("count");
                out.put("messages", new JSONArray(new ArrayList<>(page.subList(Math.max(0, page.size() - count), page.size()))));
                break;
            }
            case "msg/delete": {
                long id = in.getLongValue("msgId");
                List<JSONObject> all = me.convs.getOrDefault(in.getString("conv"), new ArrayList<>());
                all.removeIf(m -> id == 0 || m.getLongValue("msgId") == id);
                break;
            }
            case "msg/read": {
                String conv = in.getString("conv");
                for (JSONObject m : me.convs.getOrDefault(conv, new ArrayList<>())) {
                    if (m.getLongValue("msgId") == in.getLongValue("msgId")) m.put("read", 1);
                }
                out.put("unread", unread(me, conv, uid));
                break;
            }
            case "convs": {
                JSONArray list = new JSONArray();
                for (String conv : me.convs.keySet()) {
                    JSONObject c = new JSONObject();
                    boolean tribe = conv.startsWith("tribe");
                    c.put("tribe", tribe);
                    c.put("peer", tribe ? conv.substring(5) : conv);
                    c.put("unread", unread(me, conv, uid));
                    list.add(c);
                }
                out.put("convs", list);
                break;
            }
            default:
                throw new Fail(404, "unknown call " + api);
        }
        return out;
    }

    private static User user(String uid) {
        User u = USERS.get(uid);
        if (u == null) throw new Fail(3, "no such user " + uid);
        return u;
    }

    private static JSONObject profile(String uid) {
        User u = USERS.get(uid);
        JSONObject j = new JSONObject();
        j.put("userId", uid);
        j.put("nick", u == null ? "" : u.nick);
        j.put("icon", u == null ? "" : u.icon);
        j.put("extra", u == null ? "" : u.extra);
        return j;
    }

    private static Tribe member(JSONObject in, String uid) {
        Tribe t = TRIBES.get(in.getLongValue("tribeId"));
        if (t == null || !t.members.contains(uid)) throw new Fail(6, "not in group " + in.getLongValue("tribeId"));
        return t;
    }

    private static Tribe owned(JSONObject in, String uid) {
        Tribe t = member(in, uid);
        if (!t.owner.equals(uid)) throw new Fail(8, "only the group owner may do this");
        return t;
    }

    private static void invite(Tribe t, String by, JSONArray users) {
        List<String> added = new ArrayList<>();
        for (Object o : users == null ? new JSONArray() : users) {
            String id = String.valueOf(o);
            if (USERS.containsKey(id) && t.members.add(id)) added.add(id);
        }
        for (String id : added) {
            tribeEvent(t, id, "tribeInvite", by);
            for (String x : t.members) if (!x.equals(by) && !added.contains(x)) tribeEvent(t, x, "tribeJoin", id);
        }
    }

    private static JSONObject tribeJson(Tribe t) {
        JSONObject j = new JSONObject();
        j.put("tribeId", t.id);
        j.put("name", t.name);
        j.put("notice", t.notice);
        j.put("memberCount", t.members.size());
        return j;
    }

    private static void tribeEvent(Tribe t, String to, String type, String member) {
        event(USERS.get(to), type, "tribe", tribeJson(t), "member", member, "nick", USERS.get(member) == null ? "" : USERS.get(member).nick);
    }

    private static void event(User u, String type, Object... kv) {
        JSONObject e = new JSONObject();
        e.put("type", type);
        for (int i = 0; i < kv.length; i += 2) e.put((String) kv[i], kv[i + 1]);
        e.put("seq", ++u.seq);
        u.events.add(e);
    }

    private static JSONObject copy(JSONObject m, String conv, int read) {
        JSONObject c = new JSONObject(new LinkedHashMap<>(m));
        c.put("conv", conv);
        c.put("read", read);
        return c;
    }

    private static JSONObject store(User u, String conv, JSONObject m, int read) {
        JSONObject c = copy(m, conv, read);
        u.convs.computeIfAbsent(conv, k -> new ArrayList<>()).add(c);
        return c;
    }

    private static int unread(User u, String conv, String uid) {
        int n = 0;
        for (JSONObject m : u.convs.getOrDefault(conv, new ArrayList<>())) {
            if (m.getIntValue("read") == 0 && !uid.equals(m.getString("author"))) n++;
        }
        return n;
    }
}
