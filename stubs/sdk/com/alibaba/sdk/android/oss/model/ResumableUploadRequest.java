// Stand-in for the Alibaba OSS SDK's resumable (multipart) upload request (com.alibaba.sdk.android.oss.model.ResumableUploadRequest).
package com.alibaba.sdk.android.oss.model;

import java.util.Map;

/**
 * Unlike the SDK's class, part size cannot be set here.
 */
public class ResumableUploadRequest extends OSSRequest {
    private final String uploadFilePath;
    private final String recordDirectory;
    private Map<String, String> callbackParam;

    public ResumableUploadRequest(String bucketName, String objectKey, String uploadFilePath) {
        this(bucketName, objectKey, uploadFilePath, null);
    }

    public ResumableUploadRequest(String bucketName, String objectKey, String uploadFilePath, String recordDirectory) {
        super(bucketName, objectKey);
        this.uploadFilePath = uploadFilePath;
        this.recordDirectory = recordDirectory;
    }

    public String getUploadFilePath() {
        return uploadFilePath;
    }

    public String getRecordDirectory() {
        return recordDirectory;
    }

    public Map<String, String> getCallbackParam() {
        return callbackParam;
    }

    public void setCallbackParam(Map<String, String> callbackParam) {
        this.callbackParam = callbackParam;
    }
}
