/*
 * Declares item feed operations: fetch a page by page number and size, delete one item and report
 * one item, with results delivered via callback.
 */
package com.talletia.ifun.DiscoveryModual.api;

import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpCallback;
import com.talletia.ifun.bean.DynamicListBean;

public interface DynamicApi {
    void getDynamics(int pageNo, int pageSize, HttpCallback<DynamicListBean> callback);

    void deleteDynamic(String dynamicId, HttpCallback<BaseHttpResultBean> callback);

    void reportDynamic(String dynamicId, HttpCallback<BaseHttpResultBean> callback);
}
