// Stand-in for the Alibaba OSS SDK's upload request (file or bytes) (com.alibaba.sdk.android.oss.model.PutObjectRequest).
package com.alibaba.sdk.android.oss.model;

public class PutObjectRequest extends OSSRequest {
    private String uploadFilePath;
    private byte[] uploadData;

    public PutObjectRequest(String bucketName, String objectKey, String uploadFilePath) {
        super(bucketName, objectKey);
        this.uploadFilePath = uploadFilePath;
    }

    public PutObjectRequest(String bucketName, String objectKey, byte[] uploadData) {
        super(bucketName, objectKey);
        this.uploadData = uploadData;
    }

    public String getUploadFilePath() {
        return uploadFilePath;
    }

    public byte[] getUploadData() {
        return uploadData;
    }
}
