/*
 * Holds the new token pair parsed from the refresh reply, next to whatever result fields
 * BaseHttpResultBean adds; both getters return the fields unchanged.
 */
package com.talletia.ifun.bean;

import com.talletia.http.BaseHttpResultBean;

/**
 * Reply of user/refreshToken: the new token pair.
 */
public class RefreshTokenBean extends BaseHttpResultBean {
    public String token;
    public String refreshToken;

    public String getToken() {
        return token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
