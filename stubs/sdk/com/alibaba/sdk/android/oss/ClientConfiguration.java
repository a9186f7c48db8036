// Stand-in for the Alibaba OSS SDK's client settings (com.alibaba.sdk.android.oss.ClientConfiguration).
package com.alibaba.sdk.android.oss;

public class ClientConfiguration {
    int connectionTimeout = 60000;
    int socketTimeout = 60000;
    int maxConcurrentRequest = 5;
    /**
     * Unused here, since requests are never retried; the SDK retries failed requests this many
     * times.
     */
    int maxErrorRetry = 2;

    public void setConnectionTimeout(int ms) {
        connectionTimeout = ms;
    }

    public void setSocketTimeout(int ms) {
        socketTimeout = ms;
    }

    public void setMaxConcurrentRequest(int n) {
        maxConcurrentRequest = n;
    }

    public void setMaxErrorRetry(int n) {
        maxErrorRetry = n;
    }
}
