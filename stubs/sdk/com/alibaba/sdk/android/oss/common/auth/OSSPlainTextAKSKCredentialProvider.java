// Stand-in for the Alibaba OSS SDK's fixed-key credential source (com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider).
package com.alibaba.sdk.android.oss.common.auth;

/**
 * Federation provider here; the SDK's class is a plain credential provider.
 */
public class OSSPlainTextAKSKCredentialProvider extends OSSFederationCredentialProvider {
    private final String accessKeyId;
    private final String accessKeySecret;

    public OSSPlainTextAKSKCredentialProvider(String accessKeyId, String accessKeySecret) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
    }

    @Override
    public OSSFederationToken getFederationToken() {
        return new OSSFederationToken(accessKeyId, accessKeySecret, null, String.valueOf(Long.MAX_VALUE / 2000));
    }
}
