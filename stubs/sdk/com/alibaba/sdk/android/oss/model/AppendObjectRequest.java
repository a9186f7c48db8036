// Stand-in for the Alibaba OSS SDK's append request (from the set position, 0 by default) (com.alibaba.sdk.android.oss.model.AppendObjectRequest).
package com.alibaba.sdk.android.oss.model;

public class AppendObjectRequest extends OSSRequest {
    private final String uploadFilePath;
    private long position;

    public AppendObjectRequest(String bucketName, String objectKey, String uploadFilePath) {
        super(bucketName, objectKey);
        this.uploadFilePath = uploadFilePath;
    }

    public String getUploadFilePath() {
        return uploadFilePath;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }
}
