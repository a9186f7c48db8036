/*
 * Hands out one shared OssUploader, created lazily with double-checked locking on the volatile
 * field.
 */
package com.talletia.http.upload;

public class UploaderProvider
{
    private static volatile Uploader uploader;
    public static Uploader getUploader()
    {
        if (uploader==null)
        {
            synchronized (UploaderProvider.class)
            {
                if (uploader==null)
                {
                    uploader = new OssUploader();
                }
            }
        }
        return uploader;
    }
}
