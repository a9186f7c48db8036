// Stand-in for the Alibaba OSS SDK's CopyObject result (com.alibaba.sdk.android.oss.model.CopyObjectResult).
package com.alibaba.sdk.android.oss.model;

public class CopyObjectResult extends OSSResult {
    public CopyObjectResult(int statusCode) {
        super(statusCode);
    }
}
