// Stand-in for the Alibaba OSS SDK's transfer progress callback (com.alibaba.sdk.android.oss.callback.OSSProgressCallback).
package com.alibaba.sdk.android.oss.callback;

public interface OSSProgressCallback<Q> {
    void onProgress(Q request, long currentSize, long totalSize);
}
