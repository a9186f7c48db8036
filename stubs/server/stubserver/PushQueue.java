// Stand-in for the push service behind the Umeng push stand-in (host push.stub.example): devices, aliases, tags, a queue per alias.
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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps registered devices, their type-tagged aliases, tags and per-alias message lists only in
 * memory, and sends nothing out itself, unlike a real push service, which delivers notifications
 * to devices: a queued message waits until a device bound to its alias calls poll, which takes the
 * alias's whole list away, so of several devices on one alias only the first to poll receives it.
 */
public final class PushQueue {
    private static final Map<String, Set<String>> ALIASES = new HashMap<>();   // token -> "type\talias"
    private static final Map<String, Set<String>> TAGS = new HashMap<>();      // token -> tags
    private static final Map<String, List<JSONObject>> QUEUES = new HashMap<>(); // alias -> messages

    /** Queues a message (a UMessage JSON: display_type, title, text, after_open, ..., extra; by default a notification
     *  whose tap is the app's custom action) for the devices bound to the alias. */
    public static synchronized void enqueue(String alias, String messageJson) {
        JSONObject m = JSON.parseObject(messageJson);
        m.putIfAbsent("msg_id", UUID.randomUUID().toString());
        m.putIfAbsent("display_type", "notification");
        m.putIfAbsent("after_open", "go_custom");
        QUEUES.computeIfAbsent(alias, k -> new ArrayList<>()).add(m);
    }

    public static boolean handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        if (!host.equals("push.stub.example") || !path.startsWith("/push/")) {
            return false;
        }
        JSONObject in = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject out = call(path.substring(6), in == null ? new JSONObject() : in);
        byte[] body = out.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
        return true;
    }

    private static synchronized JSONObject call(String api, JSONObject in) {
        JSONObject out = new JSONObject();
        out.put("code", 0);
        String token = in.getString("token");
        if (api.equals("register")) {
            if (token == null || token.isEmpty()) {
                token = UUID.randomUUID().toString().replace("-", "") + "stub";
            }
            ALIASES.putIfAbsent(token, new LinkedHashSet<>());
            out.put("token", token);
            return out;
        }
        Set<String> aliases = ALIASES.get(token);
        if (aliases == null) {
            out.put("code", 1);
            out.put("msg", "device not registered");
            return out;
        }
        String type = in.getString("type"), alias = in.getString("alias");
        switch (api) {
            case "alias/set":
                aliases.removeIf(a -> a.startsWith(type + "\t"));
                aliases.add(type + "\t" + alias);
                break;
            case "alias/add":
                aliases.add(type + "\t" + alias);
                break;
            case "alias/delete":
                aliases.remove(type + "\t" + alias);
                break;
            case "tags/add": {
                Set<String> tags = TAGS.computeIfAbsent(token, k -> new LinkedHashSet<>());
                for (Object t : in.getJSONArray("tags")) tags.add(String.valueOf(t));
                out.put("remain", 64 - tags.size());
                break;
            }
            case "poll": {
                JSONArray messages = new JSONArray();
                Map<String, Boolean> seen = new LinkedHashMap<>();
                for (String a : aliases) {
                    String name = a.substring(a.indexOf('\t') + 1);
                    if (seen.put(name, true) == null && QUEUES.containsKey(name)) messages.addAll(QUEUES.remove(name));
                }
                out.put("messages", messages);
                break;
            }
            default:
                out.put("code", 404);
                out.put("msg", "unknown call " + api);
        }
        return out;
    }
}
