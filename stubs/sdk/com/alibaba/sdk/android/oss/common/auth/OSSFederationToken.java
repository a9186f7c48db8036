// Stand-in for the Alibaba OSS SDK's temporary (STS) credentials (com.alibaba.sdk.android.oss.common.auth.OSSFederationToken).
package com.alibaba.sdk.android.oss.common.auth;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class OSSFederationToken {
    private final String tempAk;
    private final String tempSk;
    private final String securityToken;
    private final long expiration;

    /** expiration: epoch seconds, or a UTC time such as 2030-01-01T00:00:00Z; unreadable means one hour from now. */
    public OSSFederationToken(String tempAk, String tempSk, String securityToken, String expiration) {
        this.tempAk = tempAk;
        this.tempSk = tempSk;
        this.securityToken = securityToken;
        long seconds = System.currentTimeMillis() / 1000 + 3600;
        try {
            if (expiration.matches("\\d+")) {
                seconds = Long.parseLong(expiration);
            } else {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                seconds = f.parse(expiration).getTime() / 1000;
            }
        } catch (Exception e) {
            // keeps one hour
        }
        this.expiration = seconds;
    }

    public String getTempAK() {
        return tempAk;
    }

    public String getTempSK() {
        return tempSk;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public long getExpiration() {
        return expiration;
    }
}
