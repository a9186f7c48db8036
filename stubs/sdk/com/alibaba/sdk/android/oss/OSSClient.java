// Stand-in for the Alibaba OSS SDK's client (com.alibaba.sdk.android.oss.OSSClient); all work is in OSS.
package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;

public class OSSClient extends OSS {
    public OSSClient(Context context, String endpoint, OSSFederationCredentialProvider credentialProvider, ClientConfiguration conf) {
        super(endpoint, credentialProvider, conf);
    }
}
