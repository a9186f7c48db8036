// Stand-in for the Alibaba OSS SDK's download request (com.alibaba.sdk.android.oss.model.GetObjectRequest).
package com.alibaba.sdk.android.oss.model;

public class GetObjectRequest extends OSSRequest {
    private Range range;
    private String xOssProcess;

    public GetObjectRequest(String bucketName, String objectKey) {
        super(bucketName, objectKey);
    }

    public Range getRange() {
        return range;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public String getxOssProcess() {
        return xOssProcess;
    }

    public void setxOssProcess(String process) {
        xOssProcess = process;
    }
}
