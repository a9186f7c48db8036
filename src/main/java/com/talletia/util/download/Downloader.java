/*
 * Contract for fetching a URL into a local file. The async form reports progress and a final
 * result through a callback; the sync form returns whether the download succeeded.
 */
package com.talletia.util.download;

import java.io.File;

/**
 *
 * 下载接口
 *
 *
 */
public interface Downloader {

    interface DownloadCallback {

        /**
         * success gives the outcome. error and message describe a failure; either may be null, and
         * message is an empty string on success.
         */
        void onFinished(boolean success, Throwable error, String message);

        void onProgress(long progress, long total);
    }

    void downloadToPath(String loadUrl, String saveFilePath,
            DownloadCallback callback);

    void downloadToFile(String loadUrl, File saveFile, DownloadCallback callback);

    boolean downloadSync(String loadUrl, String saveFilePath);

    boolean downloadSync(String loadUrl, File saveFile);
}
