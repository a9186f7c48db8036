// Stand-in for the Alibaba OSS SDK's download result; the body streams from the store (com.alibaba.sdk.android.oss.model.GetObjectResult).
package com.alibaba.sdk.android.oss.model;

import java.io.InputStream;

public class GetObjectResult extends OSSResult {
    private final InputStream content;

    public GetObjectResult(int statusCode, InputStream content) {
        super(statusCode);
        this.content = content;
    }

    public InputStream getObjectContent() {
        return content;
    }
}
