/*
 * Gives the app a single shared Downloader that hands every call to an HttpDownloader built on
 * first use. getInstance uses double-checked locking on the class object, and the volatile field
 * lets other threads see the fully built instance. Each method forwards its arguments unchanged.
 */
package com.talletia.util.download;

import java.io.File;

/**
 *
 * 下载管理器
 *
 *
 */
public class DownloadManager implements Downloader {

    public static volatile DownloadManager instance;

    private Downloader delegate;

    private DownloadManager(Downloader delegate) {
        this.delegate = delegate;
    }

    /**
     * The first check skips the lock once the instance exists. The second check, inside the lock,
     * stops two racing threads from both building one.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager(new HttpDownloader());
                }
            }
        }
        return instance;
    }

    @Override
    public void downloadToPath(String url, String saveFilePath,
            DownloadCallback callback) {
        // The delegate is set only through the private constructor. With no delegate, the async
        // calls do nothing and never invoke the callback.
        if (delegate != null) {
            delegate.downloadToPath(url, saveFilePath, callback);
        }
    }

    @Override
    public void downloadToFile(String url, File saveFile,
            DownloadCallback callback) {
        if (delegate != null) {
            delegate.downloadToFile(url, saveFile, callback);
        }
    }

    @Override
    public boolean downloadSync(String loadUrl, String saveFilePath) {
        // With no delegate, this returns false, the same as a failed download.
        return delegate != null ? delegate.downloadSync(loadUrl, saveFilePath) : false;
    }

    @Override
    public boolean downloadSync(String loadUrl, File saveFile) {
        return delegate != null ? delegate.downloadSync(loadUrl, saveFile) : false;
    }
}
