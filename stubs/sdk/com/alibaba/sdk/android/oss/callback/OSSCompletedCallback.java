// Stand-in for the Alibaba OSS SDK's completion callback (com.alibaba.sdk.android.oss.callback.OSSCompletedCallback); runs on the client's worker thread.
package com.alibaba.sdk.android.oss.callback;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;

public interface OSSCompletedCallback<Q, R> {
    void onSuccess(Q request, R result);

    void onFailure(Q request, ClientException clientException, ServiceException serviceException);
}
