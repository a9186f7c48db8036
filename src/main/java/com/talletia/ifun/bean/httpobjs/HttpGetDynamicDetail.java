/*
 * Builds a record/getDetail request for one recordId. The reply class is the nested
 * DynamicListBean.DynamicBean, a single entry rather than the list bean.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.RequestParams;
import com.talletia.ifun.bean.DynamicListBean;

public class HttpGetDynamicDetail extends BaseHttpRequest<DynamicListBean.DynamicBean> {

    private String recordId;

    public void setData(String recode) {
        recordId = recode;
    }

    @Override
    protected void setRequestParams(@NonNull RequestParams params) {
        // addToken runs first, then recordId is put as stored, with no empty-value substitution,
        // unlike the paged requests.
        addToken(params);

        params.put("recordId", recordId);
    }

    @Override
    public Class<DynamicListBean.DynamicBean> getResponseClass() {
        return DynamicListBean.DynamicBean.class;
    }

    @Override
    public String getUrl() {
        return "http://www.server.example/ifun/circle/record/getDetail";
    }
}
