// Stand-in for the Alibaba OSS SDK's PutObject result (com.alibaba.sdk.android.oss.model.PutObjectResult).
package com.alibaba.sdk.android.oss.model;

public class PutObjectResult extends OSSResult {
    public PutObjectResult(int statusCode) {
        super(statusCode);
    }
}
