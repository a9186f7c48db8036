// Stand-in for the OSS object store behind the OSS SDK stand-in (hosts <bucket>.oss-*.aliyuncs.com); objects kept in memory, served by URL.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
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
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Put (Content-MD5 checked), append, multipart, get with Range, head, delete, copy, list; writes need a signature made with a live STS key. */
public final class ObjectStore {
    private static final class Obj {
        byte[] data;
        String type;
        long modified = System.currentTimeMillis();
    }

    private static final Map<String, Obj> OBJECTS = new TreeMap<>();                 // "bucket/key"
    private static final Map<String, TreeMap<Integer, byte[]>> UPLOADS = new HashMap<>(); // uploadId -> parts

    public static boolean handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        int dot = host.indexOf(".oss-");
        if (dot <= 0 || !host.endsWith(".aliyuncs.com")) {
            return false;
        }
        String bucket = host.substring(0, dot), key = ex.getRequestURI().getPath().substring(1), method = ex.getRequestMethod();
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int i = p.indexOf('=');
            q.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), "UTF-8"));
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String id = bucket + "/" + key;
        synchronized (ObjectStore.class) {
            String denied = authorize(ex, bucket, key, method);
            if (denied != null) {
                return error(ex, 403, denied, "The request signature or key is not valid.");
            }
            if (method.equals("GET") && key.isEmpty()) {
                StringBuilder xml = new StringBuilder("<ListBucketResult><Name>" + bucket + "</Name>");
                String prefix = q.getOrDefault("prefix", ""), marker = q.getOrDefault("marker", "");
                int max = Integer.parseInt(q.getOrDefault("max-keys", "100")), n = 0;
                for (Map.Entry<String, Obj> e : OBJECTS.entrySet()) {
                    String k = e.getKey().substring(bucket.length() + 1);
                    // The listing gives only Key and Size per object and no NextMarker or other
                    // fields that OSS ListObjects returns.
                    if (e.getKey().startsWith(bucket + "/") && k.startsWith(prefix) && k.compareTo(marker) > 0 && n++ < max) {
                        xml.append("<Contents><Key>").append(k).append("</Key><Size>").append(e.getValue().data.length).append("</Size></Contents>");
                    }
                }
                return reply(ex, 200, "application/xml", xml.append("<IsTruncated>").append(n > max).append("</IsTruncated></ListBucketResult>").toString());
            }
            if (q.containsKey("uploadId") && !UPLOADS.containsKey(q.get("uploadId"))) {
                return error(ex, 404, "NoSuchUpload", "The specified upload does not exist.");
            }
            TreeMap<Integer, byte[]> parts = UPLOADS.get(q.get("uploadId"));
            switch (method) {
                case "GET":
                case "HEAD": {
                    if (parts != null) {
                        StringBuilder xml = new StringBuilder("<ListPartsResult>");
                        for (Map.Entry<Integer, byte[]> p : parts.entrySet()) {
                            xml.append("<Part><PartNumber>").append(p.getKey()).append("</PartNumber><Size>").append(p.getValue().length).append("</Size></Part>");
                        }
                        return reply(ex, 200, "application/xml", xml.append("</ListPartsResult>").toString());
                    }
                    Obj o = OBJECTS.get(id);
                    if (o == null) {
                        return error(ex, 404, "NoSuchKey", "The specified key does not exist.");
                    }
                    byte[] data = o.data;
                    int code = 200;
                    String range = ex.getRequestHeaders().getFirst("Range");
                    // A suffix range such as bytes=-500 does not match this pattern, so the whole
                    // object is sent with 200, whereas OSS serves the final bytes.
                    if (range != null && range.matches("bytes=\\d+-\\d*")) {
                        String[] r = range.substring(6).split("-", -1);
                        long from = Long.parseLong(r[0]), to = r[1].isEmpty() ? data.length - 1 : Math.min(Long.parseLong(r[1]), data.length - 1);
                        // OSS by default ignores an unsatisfiable range and returns the whole
                        // object with 200, while this stub answers 416.
                        if (from >= data.length || from > to) {
                            return error(ex, 416, "InvalidRange", "The requested range cannot be satisfied.");
                        }
                        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                        data = Arrays.copyOfRange(data, (int) from, (int) to + 1);
                        code = 206;
                    }
                    ex.getResponseHeaders().set("ETag", etag(o.data));
                    SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                    f.setTimeZone(TimeZone.getTimeZone("GMT"));
                    ex.getResponseHeaders().set("Last-Modified", f.format(new Date(o.modified)));
                    return send(ex, code, o.type, method.equals("HEAD") ? null : data);
                }
                case "PUT": {
                    if (parts != null) {
                        parts.put(Integer.parseInt(q.get("partNumber")), body);
                        ex.getResponseHeaders().set("ETag", etag(body));
                        return send(ex, 200, null, new byte[0]);
                    }
                    String source = ex.getRequestHeaders().getFirst("x-oss-copy-source");
                    if (source != null) {
                        Obj src = OBJECTS.get(URLDecoder.decode(source, "UTF-8").substring(1));
                        if (src == null) {
                            return error(ex, 404, "NoSuchKey", "The source key does not exist.");
                        }
                        put(id, src.data, src.type);
                        return reply(ex, 200, "application/xml", "<CopyObjectResult><ETag>" + etag(src.data) + "</ETag></CopyObjectResult>");
                    }
                    String md5 = ex.getRequestHeaders().getFirst("Content-MD5");
                    if (md5 != null && !md5.equals(Base64.getEncoder().encodeToString(digest(body)))) {
                        return error(ex, 400, "InvalidDigest", "The Content-MD5 you specified was invalid.");
                    }
                    put(id, body, ex.getRequestHeaders().getFirst("Content-Type"));
                    ex.getResponseHeaders().set("ETag", etag(body));
                    return send(ex, 200, null, new byte[0]);
                }
                case "POST": {
                    if (q.containsKey("uploads")) {
                        String upload = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                        UPLOADS.put(upload, new TreeMap<>());
                        return reply(ex, 200, "application/xml", "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><UploadId>"
                                + upload + "</UploadId></InitiateMultipartUploadResult>");
                    }
                    // Completion here ignores any part list in the request body and joins every
                    // uploaded part in part-number order, whereas OSS uses only the listed parts
                    // and checks their ETags.
                    if (parts != null) {
                        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
                        for (byte[] p : parts.values()) {
                            all.write(p);
                        }
                        UPLOADS.remove(q.get("uploadId"));
                        put(id, all.toByteArray(), ex.getRequestHeaders().getFirst("Content-Type"));
                        // The ETag here is the MD5 of the joined bytes, while OSS gives multipart
                        // objects an ETag that is not the content MD5.
                        return reply(ex, 200, "application/xml", "<CompleteMultipartUploadResult><Location>http://" + host + "/" + key
                                + "</Location><ETag>" + etag(all.toByteArray()) + "</ETag></CompleteMultipartUploadResult>");
                    }
                    // Any existing object can be appended to here, including one written by a
                    // plain PUT, where OSS refuses with 409 ObjectNotAppendable.
                    if (q.containsKey("append")) {
                        Obj o = OBJECTS.get(id);
                        int length = o == null ? 0 : o.data.length;
                        if (Long.parseLong(q.getOrDefault("position", "0")) != length) {
                            return error(ex, 409, "PositionNotEqualToLength", "Position is not equal to file length.");
                        }
                        byte[] joined = Arrays.copyOf(o == null ? new byte[0] : o.data, length + body.length);
                        System.arraycopy(body, 0, joined, length, body.length);
                        put(id, joined, o == null ? ex.getRequestHeaders().getFirst("Content-Type") : o.type);
                        ex.getResponseHeaders().set("x-oss-next-append-position", String.valueOf(joined.length));
                        return send(ex, 200, null, new byte[0]);
                    }
                    return error(ex, 400, "InvalidArgument", "Unsupported POST.");
                }
                case "DELETE":
                    if (parts != null) {
                        UPLOADS.remove(q.get("uploadId"));
                    } else {
                        OBJECTS.remove(id);
                    }
                    return send(ex, 204, null, null);
                default:
                    return error(ex, 405, "MethodNotAllowed", "The method is not allowed.");
            }
        }
    }

    /** Null when allowed: reads are public; a write needs "OSS ak:signature" made with the secret of a live STS key. */
    private static String authorize(HttpExchange ex, String bucket, String key, String method) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null) {
            // Unsigned reads pass for every bucket here, while OSS allows them only where the
            // bucket or object ACL permits public reading.
            return method.equals("GET") || method.equals("HEAD") ? null : "AccessDenied";
        }
        int colon = auth.lastIndexOf(':');
        String ak = auth.startsWith("OSS ") && colon > 4 ? auth.substring(4, colon) : "";
        String secret = Backend.stsSecret(ak);
        if (secret == null) {
            return "InvalidAccessKeyId";
        }
        StringBuilder oss = new StringBuilder();
        // Only these two headers enter the signature here, whereas OSS signs all x-oss- headers,
        // lowercased and sorted.
        for (String h : new String[] {"x-oss-copy-source", "x-oss-security-token"}) {
            String v = ex.getRequestHeaders().getFirst(h);
            if (v != null) {
                oss.append(h).append(':').append(v).append('\n');
            }
        }
        // The signed resource here leaves out sub-resources such as uploadId, partNumber, append
        // and position, which OSS appends to the resource it signs.
        String toSign = method + "\n" + nz(ex.getRequestHeaders().getFirst("Content-MD5")) + "\n" + nz(ex.getRequestHeaders().getFirst("Content-Type"))
                + "\n" + nz(ex.getRequestHeaders().getFirst("Date")) + "\n" + oss + "/" + bucket + "/" + key;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(auth.substring(colon + 1)) ? null : "SignatureDoesNotMatch";
        } catch (Exception e) {
            return "SignatureDoesNotMatch";
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static void put(String id, byte[] data, String type) {
        Obj o = new Obj();
        o.data = data;
        o.type = type == null ? "application/octet-stream" : type;
        OBJECTS.put(id, o);
    }

    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String etag(byte[] data) {
        StringBuilder hex = new StringBuilder("\"");
        for (byte b : digest(data)) {
            hex.append(String.format("%02X", b));
        }
        return hex.append('"').toString();
    }

    private static boolean error(HttpExchange ex, int code, String errorCode, String message) throws IOException {
        String requestId = UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase();
        ex.getResponseHeaders().set("x-oss-request-id", requestId);
        return reply(ex, code, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + errorCode + "</Code><Message>" + message
                + "</Message><RequestId>" + requestId + "</RequestId><HostId>" + ex.getRequestHeaders().getFirst("Host") + "</HostId></Error>");
    }

    private static boolean reply(HttpExchange ex, int code, String type, String xml) throws IOException {
        return send(ex, code, type, xml.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        boolean empty = body == null || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        }
        return true;
    }
}
