// Stand-in for the Alibaba OSS SDK's byte range; end -1 reads to the end (com.alibaba.sdk.android.oss.model.Range).
package com.alibaba.sdk.android.oss.model;

public class Range {
    private final long begin;
    private final long end;

    public Range(long begin, long end) {
        this.begin = begin;
        this.end = end;
    }

    @Override
    public String toString() {
        return "bytes=" + begin + "-" + (end == -1 ? "" : String.valueOf(end));
    }
}
