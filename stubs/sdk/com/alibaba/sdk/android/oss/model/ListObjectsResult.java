// Stand-in for the Alibaba OSS SDK's ListObjects result (com.alibaba.sdk.android.oss.model.ListObjectsResult).
package com.alibaba.sdk.android.oss.model;

public class ListObjectsResult extends OSSResult {
    public ListObjectsResult(int statusCode) {
        super(statusCode);
    }
}
