// Stand-in for the Alibaba OSS SDK's STS credential source (com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider).
package com.alibaba.sdk.android.oss.common.auth;

public abstract class OSSFederationCredentialProvider {
    /** Called on the client's worker thread whenever it holds no valid token; null means none could be had. */
    public abstract OSSFederationToken getFederationToken();
}
