/*
 * Builds a paged record/get request whose reply is a DynamicListBean, and whose isEncrypt override
 * reports true to the base request.
 */
package com.talletia.ifun.bean.httpobjs;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.RequestParams;
import com.talletia.ifun.bean.DynamicListBean;

public class HttpDiscoveryGetDynamics extends BaseHttpRequest<DynamicListBean> {

    private int pageIndex, onlyConcern;

    /**
     * Both ints default to 0 if this is never called. They become strings when the params are
     * built, so setData(2, 1) sends pageIndex "2" and onlyConcern "1".
     */
    public void setData(int pageI, int onli) {
        pageIndex = pageI;
        onlyConcern = onli;
    }

    @Override
    protected void setRequestParams(RequestParams params) {
        addToken(params);

        params.put("pageIndex", String.valueOf(pageIndex));
        params.put("onlyConcern", String.valueOf(onlyConcern));
    }

    @Override
    public Class<DynamicListBean> getResponseClass() {
        return DynamicListBean.class;
    }

    @Override
    public boolean isEncrypt() {
        return true;
    }

    @Override
    public String getUrl() {
        return "http://www.server.example/ifun/circle/record/get";
    }
}
