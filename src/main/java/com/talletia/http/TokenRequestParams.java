/*
 * Request parameters that start with the logged-in user's access token under "token", or an empty
 * string when no user or token exists.
 */
package com.talletia.http;

import com.talletia.ifun.bean.UserInfoEntity;
import com.talletia.ifun.manager.UserManager;

public class TokenRequestParams extends RequestParams2 {

    public TokenRequestParams() {
        UserInfoEntity userInfo = UserManager.getInstance().getUserInfo();
        if (userInfo != null && userInfo.token != null) {
            this.params.put("token", userInfo.token);
        } else {
            this.params.put("token", "");
        }
    }

}
