// Stand-in for the Alibaba OSS SDK's DeleteObject request (com.alibaba.sdk.android.oss.model.DeleteObjectRequest).
package com.alibaba.sdk.android.oss.model;

public class DeleteObjectRequest extends OSSRequest {
    public DeleteObjectRequest(String bucketName, String objectKey) {
        super(bucketName, objectKey);
    }
}
