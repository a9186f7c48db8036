// Stand-in for the Alibaba OSS SDK's object headers (com.alibaba.sdk.android.oss.model.ObjectMetadata).
package com.alibaba.sdk.android.oss.model;

/**
 * Unlike the SDK's class, this holds just type and MD5.
 */
public class ObjectMetadata {
    private String contentType;
    private String contentMD5;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentMD5() {
        return contentMD5;
    }

    public void setContentMD5(String contentMD5) {
        this.contentMD5 = contentMD5;
    }
}
