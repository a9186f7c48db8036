// Stand-in for the Alibaba OSS SDK's copy request (com.alibaba.sdk.android.oss.model.CopyObjectRequest).
package com.alibaba.sdk.android.oss.model;

public class CopyObjectRequest extends OSSRequest {
    private final String sourceBucketName;
    private final String sourceKey;

    public CopyObjectRequest(String sourceBucketName, String sourceKey, String destBucketName, String destKey) {
        super(destBucketName, destKey);
        this.sourceBucketName = sourceBucketName;
        this.sourceKey = sourceKey;
    }

    public String getCopySource() {
        return "/" + sourceBucketName + "/" + sourceKey;
    }
}
