/*
 * Builds a getActivities request that has no parameters, with the reply parsed as BannerListBean.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.RequestParams;
import com.talletia.ifun.bean.BannerListBean;

public class HttpGetBanner extends BaseHttpRequest<BannerListBean> {

    @Override
    protected void setRequestParams(@NonNull RequestParams params) {

    }

    @Override
    public Class<BannerListBean> getResponseClass() {
        return BannerListBean.class;
    }
    @Override
    public String getUrl() {
        return "http://www.server.example/ifun/circle/getActivities";
    }
}
