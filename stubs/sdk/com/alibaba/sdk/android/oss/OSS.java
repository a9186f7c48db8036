// Stand-in for the Alibaba OSS SDK's client interface (com.alibaba.sdk.android.oss.OSS): signed object requests to http://<bucket>.<endpoint host>/<key>.
package com.alibaba.sdk.android.oss;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.AppendObjectRequest;
import com.alibaba.sdk.android.oss.model.AppendObjectResult;
import com.alibaba.sdk.android.oss.model.CopyObjectRequest;
import com.alibaba.sdk.android.oss.model.CopyObjectResult;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Async calls run on a worker pool and call back there; resumable uploads are multipart uploads whose id is kept in the record directory. */
public class OSS {
    /**
     * This stub always uses 256 KiB parts; the SDK reads the part size from the resumable request
     * and uses 256 KiB only as its default.
     */
    private static final int PART_SIZE = 256 * 1024;
    private final URI endpoint;
    private final OSSFederationCredentialProvider credentials;
    private final ClientConfiguration conf;
    private final ExecutorService pool;
    private OSSFederationToken token;

    OSS(String endpoint, OSSFederationCredentialProvider credentials, ClientConfiguration conf) {
        this.endpoint = URI.create(endpoint.contains("://") ? endpoint : "http://" + endpoint);
        this.credentials = credentials;
        this.conf = conf == null ? new ClientConfiguration() : conf;
        this.pool = Executors.newFixedThreadPool(Math.max(1, this.conf.maxConcurrentRequest), r -> {
            Thread t = new Thread(r, "oss-worker");
            t.setDaemon(true);
            return t;
        });
    }

    private interface Op<Q, R> {
        R run(Q request) throws ClientException, ServiceException;
    }

    private <Q, R> OSSAsyncTask async(Q request, OSSCompletedCallback<Q, R> callback, Op<Q, R> op) {
        return new OSSAsyncTask(pool.submit(() -> {
            R result;
            try {
                result = op.run(request);
            } catch (ClientException e) {
                if (callback != null) {
                    callback.onFailure(request, e, null);
                }
                return;
            } catch (ServiceException e) {
                if (callback != null) {
                    callback.onFailure(request, null, e);
                }
                return;
            }
            if (callback != null) {
                callback.onSuccess(request, result);
            }
        }));
    }

    public OSSAsyncTask asyncGetObject(GetObjectRequest request, OSSCompletedCallback<GetObjectRequest, GetObjectResult> callback) {
        return async(request, callback, this::getObject);
    }

    public OSSAsyncTask asyncPutObject(PutObjectRequest request, OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        return async(request, callback, this::putObject);
    }

    public OSSAsyncTask asyncAppendObject(AppendObjectRequest request, OSSCompletedCallback<AppendObjectRequest, AppendObjectResult> callback) {
        return async(request, callback, r -> new AppendObjectResult(
                send("POST", r, "append&position=" + r.getPosition(), readFile(r.getUploadFilePath()), r, null).code));
    }

    public OSSAsyncTask asyncResumableUpload(ResumableUploadRequest request,
            OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult> callback) {
        return async(request, callback, this::resumableUpload);
    }

    public OSSAsyncTask asyncHeadObject(HeadObjectRequest request, OSSCompletedCallback<HeadObjectRequest, HeadObjectResult> callback) {
        return async(request, callback, r -> new HeadObjectResult(send("HEAD", r, null, null, null, null).code));
    }

    public OSSAsyncTask asyncDeleteObject(DeleteObjectRequest request, OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult> callback) {
        return async(request, callback, this::deleteObject);
    }

    public OSSAsyncTask asyncCopyObject(CopyObjectRequest request, OSSCompletedCallback<CopyObjectRequest, CopyObjectResult> callback) {
        return async(request, callback, r -> new CopyObjectResult(send("PUT", r, null, new byte[0], null, r.getCopySource()).code));
    }

    public OSSAsyncTask asyncListObjects(ListObjectsRequest request, OSSCompletedCallback<ListObjectsRequest, ListObjectsResult> callback) {
        return async(request, callback, r -> new ListObjectsResult(send("GET", r, r.query(), null, null, null).code));
    }

    public DeleteObjectResult deleteObject(DeleteObjectRequest request) throws ClientException, ServiceException {
        return new DeleteObjectResult(send("DELETE", request, null, null, null, null).code);
    }

    public boolean doesObjectExist(String bucketName, String objectKey) throws ClientException, ServiceException {
        try {
            send("HEAD", new HeadObjectRequest(bucketName, objectKey), null, null, null, null);
            return true;
        } catch (ServiceException e) {
            if ("NoSuchKey".equals(e.getErrorCode())) {
                return false;
            }
            throw e;
        }
    }

    private GetObjectResult getObject(GetObjectRequest r) throws ClientException, ServiceException {
        String query = r.getxOssProcess() == null ? null : "x-oss-process=" + URLEncoder.encode(r.getxOssProcess());
        Answer a = send("GET", r, query, null, null, null, "Range", r.getRange() == null ? null : r.getRange().toString());
        return new GetObjectResult(a.code, a.body);
    }

    private PutObjectResult putObject(PutObjectRequest r) throws ClientException, ServiceException {
        byte[] data = r.getUploadData() != null ? r.getUploadData() : readFile(r.getUploadFilePath());
        return new PutObjectResult(send("PUT", r, null, data, r, null).code);
    }

    public ResumableUploadResult resumableUpload(ResumableUploadRequest r) throws ClientException, ServiceException {
        File file = new File(r.getUploadFilePath());
        long total = file.length();
        File record = r.getRecordDirectory() == null ? null : new File(r.getRecordDirectory(),
                md5Hex(r.getBucketName() + "/" + r.getObjectKey() + "|" + file.getAbsolutePath() + "|" + file.lastModified() + "|" + total));
        String uploadId = null;
        Set<Integer> done = new HashSet<>();
        try {
            if (record != null && record.exists()) {
                uploadId = new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8).trim();
                try {
                    Matcher m = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(text(send("GET", r, "uploadId=" + uploadId, null, null, null)));
                    while (m.find()) {
                        done.add(Integer.parseInt(m.group(1)));
                    }
                } catch (ServiceException e) {
                    uploadId = null;
                }
            }
            if (uploadId == null) {
                uploadId = tag(text(send("POST", r, "uploads", new byte[0], null, null)), "UploadId");
                if (record != null) {
                    Files.write(record.toPath(), uploadId.getBytes(StandardCharsets.UTF_8));
                }
            }
            int parts = (int) Math.max(1, (total + PART_SIZE - 1) / PART_SIZE);
            long sent = 0;
            StringBuilder complete = new StringBuilder("<CompleteMultipartUpload>");
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                for (int n = 1; n <= parts; n++) {
                    byte[] part = new byte[(int) Math.min(PART_SIZE, total - sent)];
                    complete.append("<Part><PartNumber>").append(n).append("</PartNumber></Part>");
                    if (!done.contains(n)) {
                        in.seek(sent);
                        in.readFully(part);
                        send("PUT", r, "partNumber=" + n + "&uploadId=" + uploadId, part, r, null, sent, total);
                    } else if (r.getProgressCallback() != null) {
                        r.getProgressCallback().onProgress(r, sent + part.length, total);
                    }
                    sent += part.length;
                }
            }
            send("POST", r, "uploadId=" + uploadId, complete.append("</CompleteMultipartUpload>").toString().getBytes(StandardCharsets.UTF_8), null, null);
        } catch (IOException e) {
            throw new ClientException(e.getMessage(), e);
        }
        if (record != null) {
            record.delete();
        }
        return new ResumableUploadResult(200, objectUrl(r.getBucketName(), r.getObjectKey()));
    }

    private static final class Answer {
        int code;
        InputStream body;
    }

    private Answer send(String method, OSSRequest r, String query, byte[] body, OSSRequest progressOf, String copySource, String... header)
            throws ClientException, ServiceException {
        return send(method, r, query, body, progressOf, copySource, 0, body == null ? 0 : body.length, header);
    }

    /** One signed request; progress of the body is reported as (base + written) of total. */
    private Answer send(String method, OSSRequest r, String query, byte[] body, OSSRequest progressOf, String copySource,
            long base, long total, String... header) throws ClientException, ServiceException {
        OSSFederationToken t = token();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(objectUrl(r.getBucketName(), r.getObjectKey())
                    + (query == null ? "" : "?" + query)).openConnection();
            c.setConnectTimeout(conf.connectionTimeout);
            c.setReadTimeout(conf.socketTimeout);
            c.setRequestMethod(method);
            SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            String date = f.format(new Date());
            String type = body == null ? "" : r.getMetadata() != null && r.getMetadata().getContentType() != null
                    ? r.getMetadata().getContentType() : "application/octet-stream";
            String md5 = body != null && progressOf != null && r.getMetadata() != null && r.getMetadata().getContentMD5() != null
                    ? r.getMetadata().getContentMD5() : "";
            StringBuilder ossHeaders = new StringBuilder();
            if (copySource != null) {
                c.setRequestProperty("x-oss-copy-source", copySource);
                ossHeaders.append("x-oss-copy-source:").append(copySource).append('\n');
            }
            if (t.getSecurityToken() != null) {
                c.setRequestProperty("x-oss-security-token", t.getSecurityToken());
                ossHeaders.append("x-oss-security-token:").append(t.getSecurityToken()).append('\n');
            }
            String toSign = method + "\n" + md5 + "\n" + type + "\n" + date + "\n" + ossHeaders + "/" + r.getBucketName() + "/" + r.getObjectKey();
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(t.getTempSK().getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            c.setRequestProperty("Authorization", "OSS " + t.getTempAK() + ":"
                    + Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8))));
            c.setRequestProperty("Date", date);
            for (int i = 0; i + 1 < header.length; i += 2) {
                if (header[i + 1] != null) {
                    c.setRequestProperty(header[i], header[i + 1]);
                }
            }
            if (body != null) {
                c.setRequestProperty("Content-Type", type);
                if (!md5.isEmpty()) {
                    c.setRequestProperty("Content-MD5", md5);
                }
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(body.length);
                OSSProgressCallback progress = progressOf == null ? null : progressOf.getProgressCallback();
                try (OutputStream out = c.getOutputStream()) {
                    for (int off = 0; off < body.length; off += 16384) {
                        int n = Math.min(16384, body.length - off);
                        out.write(body, off, n);
                        if (progress != null) {
                            progress.onProgress(progressOf, base + off + n, total);
                        }
                    }
                }
            }
            Answer a = new Answer();
            a.code = c.getResponseCode();
            if (a.code >= 300) {
                InputStream err = c.getErrorStream();
                String raw = err == null ? "" : new String(err.readAllBytes(), StandardCharsets.UTF_8);
                String code = raw.isEmpty() && a.code == 404 ? "NoSuchKey" : tag(raw, "Code");
                throw new ServiceException(a.code, tag(raw, "Message"), code, c.getHeaderField("x-oss-request-id"), tag(raw, "HostId"), raw);
            }
            a.body = c.getInputStream();
            return a;
        } catch (IOException | java.security.GeneralSecurityException e) {
            throw new ClientException(e.getMessage(), e);
        }
    }

    private synchronized OSSFederationToken token() throws ClientException {
        if (token == null || token.getExpiration() - System.currentTimeMillis() / 1000 < 300) {
            token = credentials.getFederationToken();
        }
        if (token == null) {
            throw new ClientException("Can't get a federation token", null);
        }
        return token;
    }

    private String objectUrl(String bucket, String key) {
        StringBuilder path = new StringBuilder();
        for (String segment : key.split("/", -1)) {
            path.append(path.length() > 0 ? "/" : "").append(URLEncoder.encode(segment).replace("+", "%20"));
        }
        return endpoint.getScheme() + "://" + bucket + "." + endpoint.getHost() + (endpoint.getPort() > 0 ? ":" + endpoint.getPort() : "")
                + "/" + path;
    }

    private static byte[] readFile(String path) throws ClientException {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            throw new ClientException(e.getMessage(), e);
        }
    }

    private static String text(Answer a) throws ClientException {
        try (InputStream in = a.body) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ClientException(e.getMessage(), e);
        }
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String md5Hex(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
