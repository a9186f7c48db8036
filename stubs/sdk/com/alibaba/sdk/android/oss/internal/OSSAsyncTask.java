// Stand-in for the Alibaba OSS SDK's running request (com.alibaba.sdk.android.oss.internal.OSSAsyncTask).
package com.alibaba.sdk.android.oss.internal;

import java.util.concurrent.Future;

public class OSSAsyncTask {
    private final Future<?> future;

    public OSSAsyncTask(Future<?> future) {
        this.future = future;
    }

    /** Blocks until the request and its completion callback have run. */
    public void waitUntilFinished() {
        try {
            future.get();
        } catch (Exception e) {
            // the callback has reported the outcome
        }
    }
}
