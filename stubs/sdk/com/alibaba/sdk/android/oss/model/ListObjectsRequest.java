// Stand-in for the Alibaba OSS SDK's listing request (com.alibaba.sdk.android.oss.model.ListObjectsRequest).
package com.alibaba.sdk.android.oss.model;

import java.net.URLEncoder;

public class ListObjectsRequest extends OSSRequest {
    private final String[] params;
    private String encodingType;

    public ListObjectsRequest(String bucketName) {
        this(bucketName, null, null, null, null);
    }

    /**
     * Unlike the SDK's class, prefix, marker, delimiter and max keys have no setters here; they
     * are fixed at construction.
     */
    public ListObjectsRequest(String bucketName, String prefix, String marker, String delimiter, Integer maxKeys) {
        super(bucketName, "");
        params = new String[] {"prefix", prefix, "marker", marker, "delimiter", delimiter, "max-keys", maxKeys == null ? null : maxKeys.toString()};
    }

    public void setEncodingType(String encodingType) {
        this.encodingType = encodingType;
    }

    /** The listing query string. */
    public String query() {
        StringBuilder q = new StringBuilder(encodingType == null ? "" : "encoding-type=" + encodingType);
        for (int i = 0; i < params.length; i += 2) {
            if (params[i + 1] != null) {
                q.append(q.length() > 0 ? "&" : "").append(params[i]).append("=").append(URLEncoder.encode(params[i + 1]));
            }
        }
        return q.toString();
    }
}
