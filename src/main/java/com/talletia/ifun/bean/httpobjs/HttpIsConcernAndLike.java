/*
 * Builds a getIsConcernAndLike request for one record and its owner uid, with a
 * DynamicIsConcernAndLikeBean reply. Its isEncrypt override returns true.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.RequestParams;
import com.talletia.ifun.bean.DynamicIsConcernAndLikeBean;

public class HttpIsConcernAndLike extends BaseHttpRequest<DynamicIsConcernAndLikeBean> {

    private String recordId, recordUid;

    /**
     * The no-argument form leaves both fields null until setData is called. The two-argument
     * constructor and setData assign the same fields in the same order.
     */
    public HttpIsConcernAndLike() {}

    public HttpIsConcernAndLike(String id, String uid) {
        recordId = id;
        recordUid = uid;
    }

    public void setData(String id, String uid) {
        recordId = id;
        recordUid = uid;
    }

    @Override
    protected void setRequestParams(@NonNull RequestParams params) {
        // addToken runs before the two ids are put, and each id is read from its field at build
        // time.
        addToken(params);

        params.put("recordId", recordId);
        params.put("recordUid", recordUid);
    }

    @Override
    public Class<DynamicIsConcernAndLikeBean> getResponseClass() {
        return DynamicIsConcernAndLikeBean.class;
    }

    @Override
    public boolean isEncrypt() {
        return true;
    }

    @Override
    public String getUrl() {
        return "http://www.server.example/ifun/user/getIsConcernAndLike";
    }
}
