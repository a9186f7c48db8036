/*
 * Holds one lazily created OkHttpClient, with a 15 s connect timeout and a 30 s read timeout, and
 * runs form POSTs and range downloads on it asynchronously. Results come back through a
 * ResponseCallback. request reports a body through onSuccess, download reports a written file
 * through onComplete, and both report errors through onFailure.
 */
package com.talletia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's shared HTTP client, with a form POST and a resumable file download on it.
 * Callbacks run on OkHttp's threads.
 */
public class AppContext {
    private static AppContext instance;
    public final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

    /**
     * Each method does nothing by default, so a caller overrides only what its call reports.
     * onFailure gets a null response for network errors and a null exception for a non-2xx status.
     */
    public abstract static class ResponseCallback {
        public void onSuccess(String body) {
        }

        public void onFailure(Response response, IOException exception) {
        }

        /** The download finished; localPath holds the whole file. */
        public void onComplete(String localPath) {
        }
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }

    public static void init() {
        getInstance();
    }

    /** POSTs params as a form to url; a non-2xx answer is a failure. */
    public static void request(String url, Map<String, String> params, final ResponseCallback callback) {
        FormBody.Builder form = new FormBody.Builder();
        // params must not be null; fields are added in the map's iteration order.
        for (Map.Entry<String, String> e : params.entrySet()) {
            form.add(e.getKey(), e.getValue());
        }
        getInstance().okHttpClient.newCall(new Request.Builder().url(url).post(form.build()).build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        callback.onFailure(null, e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            callback.onSuccess(response.body().string());
                        } else {
                            callback.onFailure(response, null);
                        }
                        // The response is closed after the body is read, so its connection is
                        // released.
                        response.close();
                    }
                });
    }

    /** Downloads url into path, going on from byte offset of a partial file. */
    public static void download(String url, final String path, final long offset, final ResponseCallback callback) {
        // When offset is 0 the header is "bytes=0-", which asks for the whole file.
        Request request = new Request.Builder().url(url).header("Range", "bytes=" + offset + "-").build();
        getInstance().okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(null, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A non-2xx status reports failure without opening or changing the local file.
                if (!response.isSuccessful()) {
                    callback.onFailure(response, null);
                    response.close();
                    return;
                }
                // 206: the server sends the rest; 200: it sends the whole file again.
                long start = response.code() == 206 ? offset : 0;
                try (InputStream in = response.body().byteStream();
                     RandomAccessFile out = new RandomAccessFile(new File(path), "rw")) {
                    // Truncating to start drops stale bytes past it. With a 5000-byte partial file
                    // and offset 3000, a 206 reply cuts the file to 3000 bytes and appends after
                    // them; a 200 reply cuts it to 0 and rewrites it.
                    out.setLength(start);
                    out.seek(start);
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    // On a read or write error onComplete is skipped, and the finally block still
                    // closes the response before the method returns.
                    callback.onFailure(response, e);
                    return;
                } finally {
                    response.close();
                }
                // Called only after both streams are closed, so the file is complete on disk.
                callback.onComplete(path);
            }
        });
    }
}
