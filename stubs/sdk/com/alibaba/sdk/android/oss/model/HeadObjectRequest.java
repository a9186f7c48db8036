// Stand-in for the Alibaba OSS SDK's HeadObject request (com.alibaba.sdk.android.oss.model.HeadObjectRequest).
package com.alibaba.sdk.android.oss.model;

public class HeadObjectRequest extends OSSRequest {
    public HeadObjectRequest(String bucketName, String objectKey) {
        super(bucketName, objectKey);
    }
}
