// Stand-in for the Alibaba OSS SDK's AppendObject result (com.alibaba.sdk.android.oss.model.AppendObjectResult).
package com.alibaba.sdk.android.oss.model;

public class AppendObjectResult extends OSSResult {
    public AppendObjectResult(int statusCode) {
        super(statusCode);
    }
}
