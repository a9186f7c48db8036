// Stand-in for the app's own backend API under /ifun/ (accounts, tokens, the social feed, settings); state in memory.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.ToLongFunction;

final class Backend {
    static final int OK = 10000, BAD_PARAM = 10001, UNKNOWN = 10004, TOKEN_EXPIRED = 13007,
            EXISTS = 13001, BAD_LOGIN = 13002, DENIED = 13003, GONE = 13004;
    static volatile long tokenTtlMs = Long.getLong("stubserver.tokenTtlMs", 2 * 3600_000L);
    static final long REFRESH_TTL_MS = 30L * 24 * 3600_000;
    private static final Map<String, String[]> STS = new HashMap<>();   // AccessKeyId -> {secret, token, expiry ms}

    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    interface Api { void run(Call c, JSONObject out); }

    static final class User {
        long uid; boolean visitor;
        String userName, password = "", userType = "0", nickName, headUrl = "", gender = "0", birthday = "", imId, phone = "", alias = "";
    }
    static final class Session { long uid, expires; Session(long uid, long ttl) { this.uid = uid; expires = System.currentTimeMillis() + ttl; } }
    static final class Record { long id, uid; int scope; String content, pics, location, time; final LinkedHashMap<Long, Long> likes = new LinkedHashMap<>(); }
    static final class Comment { long id, recordId, uid, parent, answerUid; String content, time; }

    private final Map<Long, User> users = new HashMap<>();
    private final Map<String, User> byName = new HashMap<>();
    private final Map<String, Session> tokens = new HashMap<>(), refreshes = new HashMap<>();
    private final TreeMap<Long, Record> records = new TreeMap<>();
    private final TreeMap<Long, Comment> comments = new TreeMap<>();
    private final TreeMap<Long, long[]> follows = new TreeMap<>();        // follow id -> {from, to}
    private final Set<String> devices = new HashSet<>();
    final List<String> reports = new ArrayList<>(), feedback = new ArrayList<>();
    private final Map<String, Api> apis = new HashMap<>();
    private long seq = 10000;

    final class Call {
        final Map<String, String> p; final String base;
        Call(Map<String, String> p, String base) { this.p = p; this.base = base; }
        String p(String k) { String v = p.get(k); return v == null ? "" : v; }
        String need(String k) { String v = p(k); if (v.isEmpty()) throw new Fail(BAD_PARAM, "缺少参数 " + k); return v; }
        long id(String k) {
            try { return Long.parseLong(p(k).isEmpty() ? "0" : p(k)); } catch (NumberFormatException e) { throw new Fail(BAD_PARAM, "参数错误 " + k); }
        }
        /** The caller, or null for an empty token; an unknown or expired token fails with 13007. */
        User viewer() {
            String t = p("token");
            if (t.isEmpty()) return null;
            Session s = tokens.get(t);
            if (s == null || s.expires < System.currentTimeMillis() || !users.containsKey(s.uid)) throw new Fail(TOKEN_EXPIRED, "token 已过期");
            return users.get(s.uid);
        }
        User me() { User u = viewer(); if (u == null) throw new Fail(TOKEN_EXPIRED, "请先登录"); return u; }
        Record record() {
            Record r = records.get(id("recordId"));
            if (r == null) throw new Fail(GONE, "动态已删除");
            return r;
        }
    }

    Backend() {
        apis.put("user/register/isRegistered", (c, o) -> o.put("isRegistered", byName.containsKey(c.need("userName")) ? 1 : 0));
        apis.put("user/register", (c, o) -> {
            if (byName.containsKey(c.need("userName"))) throw new Fail(EXISTS, "用户已存在");
            User u = newUser(c.p("userName"), null, c.p("IMid"));
            u.password = c.need("password");
            u.userType = c.p("userType").isEmpty() ? "0" : c.p("userType");
            if ("0".equals(u.userType)) u.phone = u.userName; // a phone account is bound to its phone (bindedPhone)
            o.put("uid", str(u.uid));
            o.put("IMid", u.imId);
            issue(u, o);
        });
        apis.put("user/login", (c, o) -> {
            User u = byName.get(c.need("userName"));
            if (u == null || u.visitor || !u.password.equals(c.p("password"))) throw new Fail(BAD_LOGIN, "用户名或密码错误");
            login(u, o);
        });
        apis.put("user/otherLogin", (c, o) -> {
            String name = c.p("userType") + ":" + c.need("userName");
            User u = byName.get(name);
            if (u == null) u = newUser(name, c.p("nickName"), c.p("IMid"));
            u.userType = c.p("userType");
            if (!c.p("nickName").isEmpty()) u.nickName = c.p("nickName");
            if (!c.p("headUrl").isEmpty()) u.headUrl = c.p("headUrl");
            if (!c.p("gender").isEmpty()) u.gender = c.p("gender");
            login(u, o);
        });
        apis.put("user/autoLoginForFirstStart", (c, o) -> {
            User u = newUser(null, c.p("nickName"), null);
            u.visitor = true;
            o.put("uid", u.uid);
            o.put("userName", u.userName);
            o.put("imId", u.imId);
            issue(u, o);
        });
        apis.put("user/refreshToken", (c, o) -> {
            Session s = refreshes.remove(c.need("refreshToken"));
            if (s == null || s.expires < System.currentTimeMillis() || !users.containsKey(s.uid)) throw new Fail(TOKEN_EXPIRED, "refreshToken 无效");
            tokens.remove(c.p("token"));
            issue(users.get(s.uid), o);
        });
        apis.put("user/logout", (c, o) -> { c.me(); tokens.remove(c.p("token")); });
        apis.put("user/changePassword", (c, o) -> {
            User u = c.me();
            if (!u.password.equals(c.p("oldPassword"))) throw new Fail(BAD_LOGIN, "原密码错误");
            u.password = c.need("newPassword");
        });
        apis.put("user/setPassword", (c, o) -> {
            User u = byName.get(c.need("userName"));
            if (u == null) throw new Fail(BAD_LOGIN, "用户不存在");
            u.password = c.need("password");
        });
        apis.put("user/bindPhone", (c, o) -> {
            User u = c.me();
            String phone = c.p("phone").isEmpty() ? c.need("phoneNum") : c.p("phone");
            User other = byName.get(phone);
            if (other != null && other != u) throw new Fail(EXISTS, "该手机号已绑定其他账号");
            byName.remove(u.phone);
            u.phone = phone;
            if (!c.p("password").isEmpty()) u.password = c.p("password");
            u.visitor = false;
            byName.put(phone, u);
        });
        apis.put("user/unregister", (c, o) -> {
            User u = c.me();
            users.remove(u.uid);
            byName.values().removeIf(x -> x == u);
            tokens.values().removeIf(s -> s.uid == u.uid);
            refreshes.values().removeIf(s -> s.uid == u.uid);
            records.values().removeIf(r -> r.uid == u.uid);
            comments.values().removeIf(m -> m.uid == u.uid || !records.containsKey(m.recordId) || (m.parent != 0 && !comments.containsKey(m.parent)));
            follows.values().removeIf(f -> f[0] == u.uid || f[1] == u.uid);
            for (Record r : records.values()) r.likes.remove(u.uid);
        });
        apis.put("user/getUserInfo", (c, o) -> {
            User v = c.viewer();
            User u = c.p("uid").isEmpty() && v != null ? v : users.get(c.id("uid"));
            if (u == null) throw new Fail(BAD_LOGIN, "用户不存在");
            o.put("headUrl", u.headUrl);
            o.put("nickName", u.nickName);
            o.put("gender", u.gender);
            o.put("birthday", u.birthday);
            o.put("fansNum", follows.values().stream().filter(f -> f[1] == u.uid).count());
            o.put("concernsNum", follows.values().stream().filter(f -> f[0] == u.uid).count());
            o.put("likesNum", records.values().stream().filter(r -> r.uid == u.uid).mapToInt(r -> r.likes.size()).sum());
            o.put("isConcerned", v != null && follows(v.uid, u.uid) ? 1 : 0);
            o.put("bindedPhone", u.phone);
            o.put("userAlias", u.alias);
            o.put("qq", "qq".equalsIgnoreCase(u.userType) || "1".equals(u.userType) ? u.nickName : "");
            o.put("wx", "wx".equalsIgnoreCase(u.userType) || "2".equals(u.userType) ? u.nickName : "");
        });
        apis.put("user/updateUserInfo", (c, o) -> {
            User u = c.me();
            if (!c.p("nickName").isEmpty()) u.nickName = c.p("nickName");
            if (!c.p("headUrl").isEmpty()) u.headUrl = c.p("headUrl");
            if (!c.p("gender").isEmpty()) u.gender = c.p("gender");
            if (!c.p("birthday").isEmpty()) u.birthday = c.p("birthday");
        });
        apis.put("user/report", (c, o) -> { c.me(); if (!users.containsKey(c.id("uid"))) throw new Fail(BAD_LOGIN, "用户不存在"); reports.add("user " + c.p("uid")); });
        apis.put("user/getIsConcernAndLike", (c, o) -> {
            User v = c.me();
            Record r = c.record();
            o.put("isConcerned", follows(v.uid, r.uid) ? 1 : 0);
            o.put("isLiked", r.likes.containsKey(v.uid) ? 1 : 0);
        });
        apis.put("user/getRecords", (c, o) -> {
            User v = c.viewer();
            long uid = c.id("uid");
            List<Record> list = new ArrayList<>();
            for (Record r : records.descendingMap().values()) if (r.uid == uid && visible(r, v)) list.add(r);
            o.put("recordList", recordList(page(list, c.id("lastId"), r -> r.id, 10), v));
        });
        apis.put("user/getFans", (c, o) -> fanList(c, o, 1));
        apis.put("user/getConcerns", (c, o) -> fanList(c, o, 0));
        // A device casts over IM with or without an account (the app sends an empty token then); a stale token is refused.
        apis.put("user/getTemporaryCertificate", (c, o) -> {
            c.viewer();
            long exp = System.currentTimeMillis() + 3600_000L;
            String id = "STS." + rnd(16), secret = rnd(32), token = rnd(48);
            synchronized (STS) { STS.put(id, new String[]{secret, token, String.valueOf(exp)}); }
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            o.put("AccessKeyId", id);
            o.put("AccessKeySecret", secret);
            o.put("SecurityToken", token);
            o.put("Expiration", f.format(new Date(exp)));
        });
        apis.put("user/reportRemoteSending", (c, o) -> { c.viewer(); devices.add(c.need("deviceInfo")); });
        // A device counts as registered once it has an account under its device id (TV) or has sent a remote cast.
        apis.put("queryDevice", (c, o) -> o.put("isRegistered", byName.containsKey(c.need("deviceInfo")) || devices.contains(c.p("deviceInfo")) ? "1" : "0"));
        apis.put("user/getUserProtocolAndPrivacyPolicy", (c, o) -> {
            o.put("userProtocolUrl", c.base + "doc/userProtocol.html");
            o.put("privacyPolicyUrl", c.base + "doc/PrivacyPolicyAndUserProtocol.html");
        });
        apis.put("queryPrivacyPolicyModification", (c, o) -> {
            o.put("versionNo", Integer.getInteger("stubserver.policyVersion", 2));
            o.put("privacyPolicyGuideUrl", c.base + "personalInformationGuide.html");
            o.put("userProtocolUrl", c.base + "doc/userProtocol.html");
            o.put("privacyPolicyUrl", c.base + "doc/PrivacyPolicyAndUserProtocol.html");
        });
        apis.put("getPopOverSwitch", (c, o) -> {
            c.viewer();
            boolean on = Boolean.parseBoolean(System.getProperty("stubserver.popOver", "true"));
            o.put("isOperationActivityEnd", on ? 1 : 0);
            o.put("picUrl", on ? c.base + "images/OperationActivity1.png" : "");
            o.put("jump2url", on ? c.base + "images/OperationActivity1.html" : "");
        });
        apis.put("circle/getActivities", (c, o) -> {
            JSONArray a = new JSONArray();
            for (int i = 1; i <= 2; i++) a.add(obj("picUrl", c.base + "images/banner" + i + ".png", "jump2url", c.base + "images/OperationActivity" + i + ".html"));
            o.put("urlList", a);
        });
        apis.put("circle/record/get", (c, o) -> {
            User v = c.viewer();
            boolean onlyConcern = "1".equals(c.p("onlyConcern"));
            List<Record> list = new ArrayList<>();
            for (Record r : records.descendingMap().values())
                if (visible(r, v) && (!onlyConcern || v != null && follows(v.uid, r.uid))) list.add(r);
            int from = (int) Math.min(list.size(), c.id("pageIndex") * 10);
            o.put("recordList", recordList(list.subList(from, Math.min(list.size(), from + 10)), v));
        });
        apis.put("circle/record/getDetail", (c, o) -> {
            User v = c.viewer();
            Record r = c.record();
            if (!visible(r, v)) throw new Fail(GONE, "动态不可见");
            o.putAll(recordJson(r, v));
        });
        Api publish = (c, o) -> {
            User u = c.me();
            if (c.p("content").isEmpty() && c.p("picUrlList").isEmpty()) throw new Fail(BAD_PARAM, "内容为空");
            Record r = new Record();
            r.id = ++seq;
            r.uid = u.uid;
            r.content = c.p("content");
            r.pics = c.p("picUrlList");
            r.location = c.p("location");
            r.scope = "1".equals(c.p("disclosureScope")) ? 1 : 0;
            r.time = now();
            records.put(r.id, r);
            o.put("recordId", str(r.id));
        };
        apis.put("circle/record/publish", publish);
        apis.put("circle/record/V1/publish", publish);
        apis.put("circle/record/delete", (c, o) -> {
            User u = c.me();
            Record r = c.record();
            if (r.uid != u.uid) throw new Fail(DENIED, "只能删除自己的动态");
            records.remove(r.id);
            comments.values().removeIf(m -> m.recordId == r.id);
        });
        apis.put("circle/record/report", (c, o) -> { c.me(); reports.add("record " + c.record().id); });
        apis.put("circle/like/add", (c, o) -> {
            User u = c.me();
            Record r = c.record();
            if (!visible(r, u)) throw new Fail(GONE, "动态不可见");
            if (!r.likes.containsKey(u.uid)) {
                r.likes.put(u.uid, ++seq);
                push(r.uid, u, "1", r, null);
            }
        });
        apis.put("circle/like/cancel", (c, o) -> { User u = c.me(); c.record().likes.remove(u.uid); });
        apis.put("circle/like/get", (c, o) -> {
            User v = c.viewer();
            Record r = c.record();
            List<long[]> likes = new ArrayList<>();
            r.likes.forEach((uid, id) -> likes.add(0, new long[]{id, uid}));
            o.put("num", likes.size());
            o.put("userList", userList(page(likes, c.id("lastId"), l -> l[0], 20), v));
        });
        apis.put("circle/comment/get", (c, o) -> {
            Record r = c.record();
            List<Comment> top = new ArrayList<>();
            int all = 0;
            for (Comment m : comments.descendingMap().values()) {
                if (m.recordId != r.id) continue;
                all++;
                if (m.parent == 0) top.add(m);
            }
            JSONArray a = new JSONArray();
            for (Comment m : page(top, c.id("lastCommentId"), m -> m.id, 10)) a.add(commentJson(m, true));
            o.put("commentsNum", all);
            o.put("commentList", a);
        });
        apis.put("circle/comment/publish", (c, o) -> {
            User u = c.me();
            Record r = c.record();
            if (!visible(r, u)) throw new Fail(GONE, "动态不可见");
            Comment m = new Comment();
            m.content = c.need("content");
            m.recordId = r.id;
            m.uid = u.uid;
            m.time = now();
            if (!c.p("commentId").isEmpty()) {
                Comment to = comments.get(c.id("commentId"));
                if (to == null || to.recordId != r.id) throw new Fail(GONE, "评论已删除");
                m.parent = to.parent == 0 ? to.id : to.parent;
                m.answerUid = c.p("answerUid").isEmpty() ? to.uid : c.id("answerUid");
            } else {
                m.answerUid = r.uid;
            }
            m.id = ++seq;
            comments.put(m.id, m);
            push(m.answerUid, u, "2", r, m.content);
            if (m.parent != 0 && m.answerUid != r.uid) push(r.uid, u, "2", r, m.content);
            o.put("commentId", str(m.id));
        });
        apis.put("circle/comment/delete", (c, o) -> {
            User u = c.me();
            Comment m = comments.get(c.id("commentId"));
            if (m == null) throw new Fail(GONE, "评论已删除");
            Record r = records.get(m.recordId);
            if (m.uid != u.uid && (r == null || r.uid != u.uid)) throw new Fail(DENIED, "无权删除该评论");
            comments.values().removeIf(x -> x.id == m.id || x.parent == m.id);
        });
        apis.put("circle/comment/report", (c, o) -> {
            c.me();
            if (!comments.containsKey(c.id("commentId"))) throw new Fail(GONE, "评论已删除");
            reports.add("comment " + c.p("commentId"));
        });
        apis.put("circle/concern/add", (c, o) -> {
            User u = c.me();
            long to = c.id("uid");
            if (!users.containsKey(to)) throw new Fail(BAD_LOGIN, "用户不存在");
            if (to == u.uid) throw new Fail(DENIED, "不能关注自己");
            if (!follows(u.uid, to)) {
                follows.put(++seq, new long[]{u.uid, to});
                push(to, u, "0", null, null);
            }
        });
        apis.put("circle/concern/cancel", (c, o) -> { User u = c.me(); long to = c.id("uid"); follows.values().removeIf(f -> f[0] == u.uid && f[1] == to); });
    }

    /** The secret of a live STS key given out by getTemporaryCertificate, or null. */
    static String stsSecret(String accessKeyId) {
        synchronized (STS) {
            String[] k = STS.get(accessKeyId);
            return k == null || Long.parseLong(k[2]) < System.currentTimeMillis() ? null : k[0];
        }
    }

    /** Null when the path is no API here; else the envelope, RESULT 10000 or the failure code. */
    synchronized JSONObject call(String path, Map<String, String> params, String base) {
        Api api = apis.get(path);
        if (api == null) return null;
        JSONObject o = new JSONObject(true);
        o.put("RESULT", OK);
        o.put("resultDesc", "成功");
        try {
            api.run(new Call(params, base), o);
        } catch (Fail f) {
            o.clear();
            o.put("RESULT", f.code);
            o.put("resultDesc", f.getMessage());
        }
        return o;
    }

    synchronized void addFeedback(String json) { feedback.add(json); }

    private User newUser(String name, String nick, String imId) {
        User u = new User();
        u.uid = ++seq;
        u.userName = name == null ? "visitor" + u.uid : name;
        u.nickName = nick == null || nick.isEmpty() ? "用户" + u.uid : nick;
        u.imId = imId == null || imId.isEmpty() ? "ifun" + u.uid : imId;
        u.alias = str(u.uid);
        users.put(u.uid, u);
        byName.put(u.userName, u);
        return u;
    }

    private void issue(User u, JSONObject o) {
        String t = rnd(32), r = rnd(32);
        tokens.put(t, new Session(u.uid, tokenTtlMs));
        refreshes.put(r, new Session(u.uid, REFRESH_TTL_MS));
        o.put("token", t);
        o.put("refreshToken", r);
    }

    private void login(User u, JSONObject o) {
        o.put("IMid", u.imId);
        o.put("uid", str(u.uid));
        o.put("nickName", u.nickName);
        o.put("headUrl", u.headUrl);
        o.put("gender", u.gender);
        o.put("birthday", u.birthday);
        o.put("userAlias", u.alias);
        o.put("bindedPhone", u.phone);
        issue(u, o);
    }

    private boolean follows(long from, long to) {
        for (long[] f : follows.values()) if (f[0] == from && f[1] == to) return true;
        return false;
    }

    private static boolean visible(Record r, User v) { return r.scope == 0 || (v != null && v.uid == r.uid); }

    /** Newest-first items after the one with id lastId (0 = from the start), at most size. */
    private static <T> List<T> page(List<T> newestFirst, long lastId, ToLongFunction<T> id, int size) {
        List<T> out = new ArrayList<>();
        for (T t : newestFirst) if ((lastId <= 0 || id.applyAsLong(t) < lastId) && out.size() < size) out.add(t);
        return out;
    }

    /** which = 1: fans of uid; 0: those uid follows. dataId is the follow id. */
    private void fanList(Call c, JSONObject o, int which) {
        User v = c.viewer();
        long uid = c.id("uid") == 0 && v != null ? v.uid : c.id("uid");
        List<long[]> list = new ArrayList<>();
        for (Map.Entry<Long, long[]> e : follows.descendingMap().entrySet())
            if (e.getValue()[which] == uid) list.add(new long[]{e.getKey(), e.getValue()[1 - which]});
        o.put("num", list.size());
        o.put("userList", userList(page(list, c.id("lastId"), l -> l[0], 20), v));
    }

    private JSONArray userList(List<long[]> idAndUid, User v) {
        JSONArray a = new JSONArray();
        for (long[] l : idAndUid) {
            User u = users.get(l[1]);
            if (u != null) a.add(obj("uid", str(u.uid), "headUrl", u.headUrl, "nickName", u.nickName,
                    "isConcerned", v != null && follows(v.uid, u.uid) ? 1 : 0, "dataId", str(l[0])));
        }
        return a;
    }

    private JSONArray recordList(List<Record> list, User v) {
        JSONArray a = new JSONArray();
        for (Record r : list) a.add(recordJson(r, v));
        return a;
    }

    private JSONObject recordJson(Record r, User v) {
        User a = users.get(r.uid);
        JSONObject j = obj("recordId", str(r.id), "uid", str(r.uid), "nickName", a.nickName, "headUrl", a.headUrl,
                "content", r.content, "picUrlList", r.pics, "location", r.location, "time", r.time,
                "likeNum", r.likes.size(), "isLike", v != null && r.likes.containsKey(v.uid) ? 1 : 0,
                "isConcern", v != null && follows(v.uid, r.uid) ? 1 : 0, "disclosureScope", r.scope);
        List<long[]> likes = new ArrayList<>();
        r.likes.forEach((uid, id) -> likes.add(0, new long[]{id, uid}));
        j.put("likeInfoList", userList(likes.subList(0, Math.min(10, likes.size())), v));
        JSONArray cs = new JSONArray();
        int n = 0;
        for (Comment m : comments.descendingMap().values()) {
            if (m.recordId != r.id) continue;
            n++;
            if (m.parent == 0 && cs.size() < 3) cs.add(commentJson(m, false));
        }
        j.put("commentsNum", n);
        j.put("commentList", cs);
        return j;
    }

    private JSONObject commentJson(Comment m, boolean withReplies) {
        User u = users.get(m.uid), to = users.get(m.answerUid);
        JSONObject j = obj("commentId", str(m.id), "uid", str(m.uid), "nickName", u == null ? "" : u.nickName,
                "headUrl", u == null ? "" : u.headUrl, "content", m.content, "time", m.time,
                "answerUid", str(m.answerUid), "answerNickName", to == null ? "" : to.nickName);
        if (withReplies) {
            JSONArray subs = new JSONArray();
            for (Comment s : comments.values()) if (s.parent == m.id) subs.add(commentJson(s, false));
            j.put("subCommentList", subs);
        }
        return j;
    }

    /** Queues the push the app decodes (util.push) for the devices of user `to`, unless it is the actor. */
    private void push(long to, User from, String msgType, Record r, String comment) {
        if (to == from.uid || !users.containsKey(to)) return;
        JSONObject m = obj("msgType", msgType, "timeStamp", now(), "replierNickName", from.nickName,
                "replierUid", str(from.uid), "replierHeadUrl", from.headUrl, "byReplierUid", str(to));
        if (r != null) {
            m.put("recordId", str(r.id));
            m.put("picUrl", r.pics == null ? "" : r.pics.split(";")[0]);
        }
        if (comment != null) m.put("commentContent", comment);
        String text = from.nickName + ("0".equals(msgType) ? " 关注了你" : "1".equals(msgType) ? " 赞了你的动态" : " 评论了你: " + comment);
        StandInServer.queuePush(users.get(to).alias, text, m);
    }

    private static JSONObject obj(Object... kv) {
        JSONObject j = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    private static String str(long v) { return String.valueOf(v); }

    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    private static String rnd(int n) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < n) sb.append(UUID.randomUUID().toString().replace("-", ""));
        return sb.substring(0, n);
    }
}
