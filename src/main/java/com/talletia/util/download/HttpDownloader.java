/*
 * Downloads an HTTP or HTTPS URL into a file with OkHttp, streaming the body in 4 KiB chunks. The
 * async methods check their arguments and enqueue the call on OkHttp's worker threads. They report
 * progress and the final result through notifyProgress and notifyResult, which post to the main
 * looper. The sync methods run the call on the caller's thread. They return true only after the
 * whole body has been written and flushed. The path-based variants check the string and then defer
 * to the File-based ones.
 */
package com.talletia.util.download;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.talletia.ifun.base.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 *
 * Http/Https下载器
 *
 *
 */
class HttpDownloader implements Downloader {

    /**
     * One client serves every request from this instance, so all downloads share its connection
     * pool and dispatcher.
     */
    private OkHttpClient httpClient;

    /**
     * Bound to the main looper, so every callback runs on the main thread in the order it was
     * posted. Progress posts therefore always arrive before the final result.
     */
    private Handler mainHandler;

    public HttpDownloader() {
        mainHandler = new Handler(Looper.getMainLooper());
        httpClient = new OkHttpClient.Builder().build();
    }

    private Request buildRequest(String loadUrl) {
        // OkHttp's url() throws IllegalArgumentException for a string that is not an HTTP or HTTPS
        // URL. In downloadToFile that exception reaches the caller directly instead of the
        // callback.
        Request request = new Request.Builder().url(loadUrl).get().build();
        return request;
    }

    @Override
    public void downloadToPath(String loadUrl, String saveFilePath,
            DownloadCallback callback) {
        // An empty or null URL is reported with a null Throwable. The empty-path check below
        // supplies a NullPointerException instead.
        if (TextUtils.isEmpty(loadUrl)) {
            notifyResult(callback, false, null, "url is empty");
            return;
        }
        if (TextUtils.isEmpty(saveFilePath)) {
            NullPointerException ex = new NullPointerException(
                    "saveFilePath is empty");
            notifyResult(callback, false, ex, "saveFilePath is empty");
            return;
        }
        downloadToFile(loadUrl, new File(saveFilePath), callback);
    }

    @Override
    public void downloadToFile(String loadUrl, final File saveFile,
            final DownloadCallback callback) {
        if (TextUtils.isEmpty(loadUrl)) {
            notifyResult(callback, false, null, "url is empty");
            return;
        }
        if (saveFile == null) {
            NullPointerException ex = new NullPointerException("saveFile is Null");
            notifyResult(callback, false, ex, "saveFile is Null");
            return;
        }
        Request request = buildRequest(loadUrl);
        // enqueue returns at once. Later, onFailure or onResponse runs on an OkHttp worker thread,
        // so the file I/O never blocks the caller.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {
                // Connection errors, timeouts and cancellation arrive here. The message passed on
                // may be null.
                notifyResult(callback, false, ex, ex.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // isSuccessful means a status of 200 to 299. Any other status goes to the else
                    // branch, with the code added to the message.
                    if (response != null && response.isSuccessful()) {
                        InputStream inputStream = null;
                        FileOutputStream fileOutputStream = null;
                        try {
                            inputStream = response.body().byteStream();
                            // Creates or truncates the target file. A missing parent directory
                            // throws FileNotFoundException, which the catch below reports as a
                            // failure.
                            fileOutputStream = new FileOutputStream(saveFile);
                            String len = response.header("Content-Length");
                            // Without Content-Length (chunked transfer) the total is unknown: -1.
                            long totalLength = len != null ? Long.parseLong(len) : -1;
                            long currentLoad = 0, readLength = 0;
                            byte[] buffer = new byte[4 * 1024];
                            // read returns up to 4096 bytes at a time. For example, a 10000-byte
                            // body could arrive as 4096, 4096 and 1808, giving progress of
                            // 4096/10000, 8192/10000 and 10000/10000.
                            while ((readLength = inputStream.read(buffer)) != -1) {
                                fileOutputStream.write(buffer, 0, (int) readLength);
                                // One progress message is posted per chunk. The total may be -1.
                                currentLoad += readLength;
                                // call progress
                                notifyProgress(callback, currentLoad, totalLength);
                            }
                            // Flushing before the success post means every byte has been handed to
                            // the stream before the callback runs.
                            fileOutputStream.flush();
                            //call success
                            notifyResult(callback, true, null, "");
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A partially written file stays on disk. The callback gets the
                            // exception and its message.
                            notifyResult(callback, false, e, e.getMessage());
                        } finally {
                            // Both streams are closed whether or not the copy succeeded.
                            IoUtils.closeQuietly(inputStream);
                            IoUtils.closeQuietly(fileOutputStream);
                        }
                    } else {
                        if(response == null) {
                            NullPointerException ex = new NullPointerException(
                                    "response is null");
                            notifyResult(callback, false, ex, "response is null");
                        } else {
                            notifyResult(callback, false, null,
                                    "response is not successful" + ",code=" + response.code());
                        }
                    }
                } catch (Exception e) {
                    // Catches anything thrown outside the inner copy block. It is only printed, so
                    // no further result is posted for it.
                    e.printStackTrace();
                } finally {
                    if (response != null) {
                        // Closing the body releases the connection. This runs after both
                        // successful and unsuccessful responses.
                        response.body().close();
                    }
                }
            }
        });
    }

    @Override
    public boolean downloadSync(String loadUrl, String saveFilePath) {
        // Invalid arguments give false without throwing and without touching the network.
        if (TextUtils.isEmpty(loadUrl) || TextUtils.isEmpty(saveFilePath)) {
            return false;
        }
        return downloadSync(loadUrl, new File(saveFilePath));
    }

    @Override
    public boolean downloadSync(String loadUrl, File saveFile) {
        boolean isDownloadOk = false;
        if (TextUtils.isEmpty(loadUrl) || saveFile == null) {
            return isDownloadOk;
        }
        Request request = buildRequest(loadUrl);
        Response response = null;
        try {
            // execute blocks until the response headers arrive, and the copy loop blocks too. On
            // the Android main thread, network access throws NetworkOnMainThreadException, which
            // the outer catch turns into false.
            response = httpClient.newCall(request).execute();
            // A non-2xx status leaves the result false and writes no file. No progress is reported
            // on this path.
            if (response != null && response.isSuccessful()) {
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    inputStream = response.body().byteStream();
                    fileOutputStream = new FileOutputStream(saveFile);
                    long readLength = 0;
                    byte buffer[] = new byte[4 * 1024];
                    while ((readLength = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, (int) readLength);
                    }
                    fileOutputStream.flush();
                    // Set only after the full copy and flush. Any exception, from execute or from
                    // the copy, leaves it false.
                    isDownloadOk = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    IoUtils.closeQuietly(inputStream);
                    IoUtils.closeQuietly(fileOutputStream);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (response != null) {
                response.body().close();
            }
        }
        return isDownloadOk;
    }

    /**
     * Always posts, even when already on the main thread, so the callback never runs inside the
     * caller's own stack. Argument errors also arrive on a later loop turn. A null callback posts
     * nothing.
     */
    private void notifyResult(final DownloadCallback callback,
            final boolean isSuccess, final Throwable ex, final String msg) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinished(isSuccess, ex, msg);
                }
            });
        }
    }

    /**
     * Each post captures its own progress and total values, so later reads cannot change a value
     * already queued.
     */
    private void notifyProgress(final DownloadCallback callback,
            final long progress, final long total) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onProgress(progress, total);
                }
            });
        }
    }
}
