// Stand-in for the Alibaba OSS SDK's HeadObject result (com.alibaba.sdk.android.oss.model.HeadObjectResult).
package com.alibaba.sdk.android.oss.model;

public class HeadObjectResult extends OSSResult {
    public HeadObjectResult(int statusCode) {
        super(statusCode);
    }
}
