// Stand-in for the Alibaba OSS SDK's result base: HTTP status (com.alibaba.sdk.android.oss.model.OSSResult).
package com.alibaba.sdk.android.oss.model;

public class OSSResult {
    private final int statusCode;

    public OSSResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
