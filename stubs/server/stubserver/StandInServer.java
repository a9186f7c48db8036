// Stand-in for the app's backend hosts (*.example, the fixed IP, the OpenIM REST gateway), reached through the JVM
// proxy properties: the /ifun/ API in the app's wire format, its doc files, pages, images, the update APK, feedback.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class StandInServer {
    // The app's AES key/IV and signing salt, as its http.codec classes hold them.
    private static final byte[] KEY = "KEY_PLACEHOLDER0".getBytes(StandardCharsets.UTF_8), IV = "IV_PLACEHOLDER00".getBytes(StandardCharsets.UTF_8);
    private static final String SALT = "SALT_PLACEHOLDER";
    private static final long STARTED = System.currentTimeMillis() / 1000 * 1000;
    private static final String THIRD_APPS = "[[\"视频应用一\",\"com.example.thirdapp1\"],[\"视频应用二\",\"com.example.thirdapp2\"],"
            + "[\"音乐应用\",\"com.example.thirdapp3\"],[\"直播应用\",\"com.example.thirdapp4\"],[\"短视频应用\",\"com.example.thirdapp5\"]]";
    private static final String SENSITIVE_WORDS = "赌博\n色情\n毒品\n枪支\n诈骗\n代开发票\n";
    private static final Map<String, JSONObject> OPEN_IM_USERS = new HashMap<>();

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in-server"); t.setDaemon(true); return t; });
    public final Backend backend = new Backend();

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> {
            try {
                if (!ObjectStore.handle(ex) && !ImRelay.handle(ex) && !PushQueue.handle(ex) && !SmsCodes.handle(ex)) serve(ex);
            } catch (Exception e) {
                e.printStackTrace();
                reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        http.setExecutor(pool);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 = a free port); stop() ends it. */
    public static StandInServer start(int port) throws IOException { return new StandInServer(port); }

    public int getPort() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** Lifetime of new access tokens, so a test can make them expire quickly (also -Dstubserver.tokenTtlMs). */
    public static void setTokenTtlMs(long ms) { Backend.tokenTtlMs = ms; }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("Stand-in server on 127.0.0.1:" + s.getPort() + "; run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.getPort());
    }

    /** The password an OpenIM user was added with, or null (for the IM stand-in). */
    public static String openImPassword(String userId) {
        synchronized (OPEN_IM_USERS) { JSONObject u = OPEN_IM_USERS.get(userId); return u == null ? null : u.getString("password"); }
    }

    private void serve(HttpExchange ex) throws Exception {
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "") : ex.getRequestHeaders().getFirst("Host");
        String path = uri.getPath(), rest = path.startsWith("/ifun/") ? path.substring(6) : path.substring(1);
        String base = "http://" + host + "/ifun/";
        boolean get = "GET".equals(ex.getRequestMethod()) || "HEAD".equals(ex.getRequestMethod());
        if (path.equals("/router/rest")) {
            reply(ex, 200, "application/json;charset=UTF-8", openIm(query(uri.getRawQuery())).getBytes(StandardCharsets.UTF_8));
        } else if (get && rest.equals("doc/androidThird.json")) {
            JSONArray apps = new JSONArray();
            for (Object o : JSON.parseArray(THIRD_APPS)) {
                JSONArray a = (JSONArray) o;
                String pkg = a.getString(1), n = pkg.substring(pkg.length() - 9);
                JSONObject app = new JSONObject(true);
                app.put("name", a.getString(0));
                app.put("packageUrl", pkg);
                app.put("iconUrl", base + "images/" + n + ".png");
                app.put("storeUrl", base + "apk/" + n + ".apk");
                apps.add(app);
            }
            JSONObject doc = new JSONObject(true);
            doc.put("appList", apps);
            file(ex, "application/json;charset=UTF-8", doc.toJSONString());
        } else if (get && rest.equals("doc/sensitiveWords.txt")) {
            file(ex, "text/plain;charset=UTF-8", SENSITIVE_WORDS);
        } else if (get && rest.endsWith(".html")) {
            String name = rest.substring(rest.lastIndexOf('/') + 1, rest.length() - 5);
            reply(ex, 200, "text/html;charset=UTF-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name
                    + "</title></head><body><h3>" + name + "</h3><p>Stand-in page served for " + path + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (get && rest.endsWith(".png")) {
            reply(ex, 200, "image/png", png(rest));
        } else if (get && rest.startsWith("apk/") && rest.endsWith(".apk")) {
            reply(ex, 200, "application/vnd.android.package-archive", apk(rest.substring(4)));
        } else if ("POST".equals(ex.getRequestMethod()) && rest.equals("feedback")) {
            Map<String, String> p = params(ex, new boolean[1]);
            String json = p.get("json");
            boolean ok = json != null && !json.isEmpty();
            if (ok) backend.addFeedback(json);
            reply(ex, 200, "application/json;charset=UTF-8", ("{\"RESULT\":" + (ok ? 10000 : Backend.BAD_PARAM) + ",\"resultDesc\":\"" + (ok ? "感谢反馈" : "内容为空") + "\"}").getBytes(StandardCharsets.UTF_8));
        } else if ("POST".equals(ex.getRequestMethod()) && rest.equals("version")) {
            Map<String, String> p = params(ex, new boolean[1]);
            JSONObject req = p.containsKey("json") ? JSON.parseObject(p.get("json")) : new JSONObject();
            String ver = System.getProperty("stubserver.latestVersion", "4.2.2");
            JSONObject o = new JSONObject(true);
            o.put("RESULT", 10000);
            o.put("resultDesc", "成功");
            o.put("name", "ifun_" + ver + ".apk");
            o.put("ver", ver);
            o.put("url", base + "apk/ifun_" + ver + ".apk");
            // A forced upgrade only for clients older than the minimum version named by the setting.
            String min = System.getProperty("stubserver.minVersion", "");
            o.put("forceUpgrade", !min.isEmpty() && req.getString("ver") != null && req.getString("ver").compareTo(min) < 0 ? "1" : "0");
            o.put("desc", System.getProperty("stubserver.releaseNotes", "修复已知问题，提升稳定性"));
            reply(ex, 200, "application/json;charset=UTF-8", o.toJSONString().getBytes(StandardCharsets.UTF_8));
        } else if ("POST".equals(ex.getRequestMethod())) {
            boolean[] encrypted = new boolean[1];
            Map<String, String> p = params(ex, encrypted);
            String sig = ex.getRequestHeaders().getFirst("signature");
            JSONObject out;
            if (p == null || (sig != null && !sig.equals(sign(p, ex.getRequestHeaders().getFirst("timestamp"))))) {
                out = new JSONObject(true);
                out.put("RESULT", Backend.UNKNOWN);
                out.put("resultDesc", p == null ? "请求数据无法解密" : "签名错误");
            } else {
                out = backend.call(rest, p, base);
            }
            if (out == null) {
                reply(ex, 404, "text/plain", ("no API " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                String body = out.toJSONString();
                reply(ex, 200, "application/json;charset=UTF-8", (encrypted[0] ? encrypt(body) : body).getBytes(StandardCharsets.UTF_8));
            }
        } else {
            reply(ex, 404, "text/plain", ("not found " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Queues the push message for a device alias: the payload goes AES/Base64-encoded under extra.message. */
    static void queuePush(String alias, String text, JSONObject payload) {
        try {
            JSONObject extra = new JSONObject(true);
            extra.put("message", encrypt(payload.toJSONString()));
            JSONObject msg = new JSONObject(true);
            msg.put("msg_id", Long.toHexString(System.nanoTime()));
            msg.put("display_type", "notification");
            msg.put("title", "新消息");
            msg.put("text", text);
            msg.put("ticker", text);
            msg.put("custom", "");
            msg.put("builder_id", 0);
            msg.put("extra", extra);
            PushQueue.enqueue(alias, msg.toJSONString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Body params: JSON (plain or AES/Base64 as a whole) or a form (each value maybe AES/Base64); null if undecodable. */
    private static Map<String, String> params(HttpExchange ex, boolean[] encrypted) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> p = new HashMap<>();
        if (type.startsWith("application/x-www-form-urlencoded") || type.startsWith("multipart/form-data")) {
            for (Map.Entry<String, String> e : query(body).entrySet()) {
                String plain = tryDecrypt(e.getValue());
                if (plain != null) encrypted[0] = true;
                p.put(e.getKey(), plain != null ? plain : e.getValue());
            }
            return p;
        }
        if (body.isEmpty()) return p;
        if (!body.startsWith("{")) {
            body = tryDecrypt(body);
            if (body == null) return null;
            encrypted[0] = true;
        }
        JSONObject j = JSON.parseObject(body);
        for (String k : j.keySet()) p.put(k, j.get(k) == null ? "" : String.valueOf(j.get(k)));
        return p;
    }

    private static Map<String, String> query(String q) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (q != null && !q.isEmpty()) for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    /** The app's signature: upper-hex MD5 of salt + sorted key+value (empty values skipped, timestamp included) + salt. */
    static String sign(Map<String, String> params, String timestamp) throws Exception {
        Map<String, String> m = new HashMap<>(params);
        m.put("timestamp", timestamp);
        String[] keys = m.keySet().toArray(new String[0]);
        Arrays.sort(keys);
        StringBuilder sb = new StringBuilder(SALT);
        for (String k : keys) if (!k.isEmpty() && m.get(k) != null && !m.get(k).isEmpty()) sb.append(k).append(m.get(k));
        sb.append(SALT);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    static String encrypt(String plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    static String tryDecrypt(String b64) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return new String(c.doFinal(Base64.getDecoder().decode(b64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** A GET file with Last-Modified; 304 when If-Modified-Since is not older than it. */
    private static void file(HttpExchange ex, String type, String text) throws IOException {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        try {
            if (since != null && !since.isEmpty() && f.parse(since).getTime() >= STARTED) {
                ex.sendResponseHeaders(304, -1);
                return;
            }
        } catch (java.text.ParseException ignored) {
        }
        ex.getResponseHeaders().set("Last-Modified", f.format(new Date(STARTED)));
        reply(ex, 200, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /** A 96x96 PNG in a colour taken from its name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.5f, 0.9f));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** An APK-shaped zip named after the file, built on request. */
    private static byte[] apk(String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write("Manifest-Version: 1.0\r\nCreated-By: stand-in server\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("assets/release.txt"));
            zip.write(name.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /** The OpenIM user REST calls (taobao.openim.users.add|update|get) that ImUserRegister makes. */
    private static String openIm(Map<String, String> q) {
        // Only the method, userids and userinfos parameters are read here, and app_key, sign and
        // timestamp are ignored, so any call is accepted. The real Taobao Open Platform gateway
        // checks the app key and signature and rejects a call that fails them.
        String method = String.valueOf(q.get("method"));
        JSONObject body = new JSONObject(true), resp = new JSONObject();
        synchronized (OPEN_IM_USERS) {
            if (method.endsWith(".get")) {
                JSONArray found = new JSONArray();
                for (String id : String.valueOf(q.get("userids")).split(",")) if (OPEN_IM_USERS.containsKey(id)) found.add(OPEN_IM_USERS.get(id));
                JSONObject infos = new JSONObject();
                infos.put("userinfos", found);
                body.put("userinfos", infos);
            } else {
                JSONArray ok = new JSONArray(), fail = new JSONArray(), msgs = new JSONArray();
                Object parsed = JSON.parse(String.valueOf(q.get("userinfos")));
                JSONArray list = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray(Arrays.asList(parsed));
                for (Object o : list) {
                    JSONObject u = (JSONObject) o;
                    String id = u.getString("userid");
                    boolean exists = OPEN_IM_USERS.containsKey(id), add = method.endsWith(".add");
                    if (id == null || exists == add) {
                        fail.add(id);
                        msgs.add(exists ? "data exist" : "data not exist");
                    } else {
                        OPEN_IM_USERS.put(id, u);
                        ok.add(id);
                    }
                }
                body.put("uid_succ", strings(ok));
                body.put("uid_fail", strings(fail));
                body.put("fail_msg", strings(msgs));
            }
        }
        resp.put("openim_users_" + method.substring(method.lastIndexOf('.') + 1) + "_response", body);
        return resp.toJSONString();
    }

    private static JSONObject strings(JSONArray a) {
        JSONObject o = new JSONObject();
        o.put("string", a);
        return o;
    }
}
