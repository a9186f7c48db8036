// Stand-in for the Alibaba OSS SDK's DeleteObject result (com.alibaba.sdk.android.oss.model.DeleteObjectResult).
package com.alibaba.sdk.android.oss.model;

public class DeleteObjectResult extends OSSResult {
    public DeleteObjectResult(int statusCode) {
        super(statusCode);
    }
}
