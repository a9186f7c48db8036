package com.talletia.server;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;

/**
 * 上传回调接口
 */
public interface UploadCallback {


    /**
     * 上传成功
     */
    void onUploadSucceeded(String resumableCacheFilePath);

    /**
     * 上传失败
     */
    void onUploadFailed(ResumableUploadRequest resumableUploadRequest,
                        ClientException clientException, ServiceException serverException);
}
