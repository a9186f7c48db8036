// Stand-in for the Alibaba OSS SDK's append request (from position 0) (com.alibaba.sdk.android.oss.model.AppendObjectRequest).
package com.alibaba.sdk.android.oss.model;

public class AppendObjectRequest extends OSSRequest {
    private final String uploadFilePath;

    public AppendObjectRequest(String bucketName, String objectKey, String uploadFilePath) {
        super(bucketName, objectKey);
        this.uploadFilePath = uploadFilePath;
    }

    public String getUploadFilePath() {
        return uploadFilePath;
    }
}
