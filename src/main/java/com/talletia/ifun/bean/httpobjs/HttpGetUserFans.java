/*
 * Builds a getFans page request for one uid, reusing PraiseListResultBean as the reply class.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.RequestParams;
import com.talletia.ifun.bean.PraiseListResultBean;

public class HttpGetUserFans extends BaseHttpRequest<PraiseListResultBean> {

    private String uid, lastId;

    public void setData(String u, String last) {
        uid = u;
        lastId = last;
    }

    @Override
    protected void setRequestParams(@NonNull RequestParams params) {
        addToken(params);

        params.put("uid", uid);
        // As in the other paged requests, a null or "" lastId is replaced by "0" and any other
        // value is sent unchanged.
        params.put("lastId", TextUtils.isEmpty(lastId) ? "0" : lastId);
    }

    @Override
    public Class<PraiseListResultBean> getResponseClass() {
        return PraiseListResultBean.class;
    }

    @Override
    public String getUrl() {
        return "http://www.server.example/ifun/user/getFans";
    }
}
