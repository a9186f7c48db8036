// Stand-in for the Alibaba OSS SDK's resumable upload result with the object URL (com.alibaba.sdk.android.oss.model.ResumableUploadResult).
package com.alibaba.sdk.android.oss.model;

public class ResumableUploadResult extends OSSResult {
    private final String location;

    public ResumableUploadResult(int statusCode, String location) {
        super(statusCode);
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
