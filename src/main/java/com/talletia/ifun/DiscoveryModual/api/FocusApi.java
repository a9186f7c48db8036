/*
 * Declares following and unfollowing a user by id, each reporting its outcome through the
 * callback.
 */
package com.talletia.ifun.DiscoveryModual.api;

import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpCallback;

public interface FocusApi {
    void addFocus(final String userId, HttpCallback<BaseHttpResultBean> callback);

    void cancelFocus(final String userId, HttpCallback<BaseHttpResultBean> callback);
}
