/*
 * Upload contract with single-file and batch variants. PathProvider supplies the directory prefix
 * for stored objects, and each callback reports either success or a failure with an optional
 * throwable and message.
 */
package com.talletia.http.upload;

import java.io.File;
import java.util.List;

public interface Uploader
{
    public interface PathProvider
    {
        String getPath();
    }

    public interface UploadCallback
    {

        void onSuccess(String path);

        void onFailure(Throwable throwable, String message);
    }

    public interface BatchUploadCallback
    {

        /**
         * Receives the successful and failed paths separately for a batch that only partly went
         * through.
         */
        void onPartialSuccess(List<String> successfulPaths, List<String> failedPaths);

        void onSuccess(List<String> paths);

        void onFailure(Throwable e, String message);
    }

    void upload(PathProvider pathProvider, File file, UploadCallback callback);

    void upload(PathProvider pathProvider, String path, UploadCallback callback);

    void upload(PathProvider pathProvider, List<String> path, BatchUploadCallback callback);
}
