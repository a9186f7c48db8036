// Stand-in for the Alibaba OSS SDK's client-side failure (com.alibaba.sdk.android.oss.ClientException): no usable answer.
package com.alibaba.sdk.android.oss;

public class ClientException extends Exception {
    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
