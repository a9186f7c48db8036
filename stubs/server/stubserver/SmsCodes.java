// Stand-in for the SMS verification-code service (host sms.stub.example) behind the SMS SDK stand-in: makes a code
// per phone and template, "delivers" it by printing it on this console (the phone's inbox here), checks submitted codes.
package stubserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends no text message, unlike a real SMS service: send prints the four-digit code to standard
 * output and keeps it only in memory, where lastCode and verify read it, and a verified code is
 * removed, so each code passes verify once.
 */
public final class SmsCodes {
    static final long TTL_MS = 5 * 60_000L, RESEND_MS = 60_000L;
    private static final Map<String, String[]> CODES = new HashMap<>(); // phone -> {code, sent ms}
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The live code last sent to the phone, or null: what its owner reads in the inbox. */
    public static synchronized String lastCode(String phone) {
        String[] c = CODES.get(phone);
        return c == null || Long.parseLong(c[1]) + TTL_MS < System.currentTimeMillis() ? null : c[0];
    }

    public static boolean handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        if (!host.equals("sms.stub.example")) {
            return false;
        }
        Map<String, String> p = new HashMap<>();
        for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        String path = ex.getRequestURI().getPath(), error;
        if (path.equals("/sms/send")) error = send(p.get("phone"), p.get("template"));
        else if (path.equals("/sms/verify")) error = verify(p.get("phone"), p.get("code"));
        else error = "no such API";
        JSONObject out = new JSONObject(true);
        out.put("code", error == null ? 0 : 1);
        out.put("msg", error == null ? "ok" : error);
        byte[] body = out.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
        return true;
    }

    private static synchronized String send(String phone, String template) {
        if (phone == null || !phone.matches("1\\d{10}")) return "invalid phone number";
        if (template == null || template.isEmpty()) return "missing template";
        String[] old = CODES.get(phone);
        long now = System.currentTimeMillis();
        if (old != null && Long.parseLong(old[1]) + RESEND_MS > now) return "requested too often";
        String code = String.format("%04d", RANDOM.nextInt(10000));
        CODES.put(phone, new String[]{code, String.valueOf(now)});
        System.out.println("SMS to " + phone + ": " + code + " (template " + template + ")");
        return null;
    }

    private static synchronized String verify(String phone, String code) {
        if (code == null || !code.equals(lastCode(phone))) return "wrong or expired code";
        CODES.remove(phone);
        return null;
    }
}
