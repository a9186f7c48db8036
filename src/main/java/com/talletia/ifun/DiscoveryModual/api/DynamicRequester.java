/*
 * Implements the feed operations by storing the arguments on a lazily created, reused request
 * object per operation and posting it with HttpFacade.postAsync, so each new call replaces the
 * data of the previous call of that kind.
 */
package com.talletia.ifun.DiscoveryModual.api;

import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpCallback;
import com.talletia.http.HttpFacade;
import com.talletia.ifun.bean.DynamicListBean;
import com.talletia.ifun.bean.httpobjs.HttpDeleteDynamic;
import com.talletia.ifun.bean.httpobjs.HttpDiscoveryGetDynamics;
import com.talletia.ifun.bean.httpobjs.HttpReportDynamic;

public class DynamicRequester implements DynamicApi {
    private HttpDiscoveryGetDynamics getDynamicsRequest;
    private HttpDeleteDynamic deleteDynamicRequest;
    private HttpReportDynamic reportDynamicRequest;

    @Override
    public void getDynamics(int pageNo, int pageSize, final HttpCallback<DynamicListBean> callback) {
        if (getDynamicsRequest == null) {
            getDynamicsRequest = new HttpDiscoveryGetDynamics();
        }
        // For example pageNo 2 and pageSize 20 are written onto the shared page request, replacing
        // the previous page's values before posting.
        getDynamicsRequest.setData(pageNo, pageSize);
        HttpFacade.postAsync(getDynamicsRequest, callback);
    }

    @Override
    public void deleteDynamic(String dynamicId, HttpCallback<BaseHttpResultBean> callback) {
        if (deleteDynamicRequest == null) {
            deleteDynamicRequest = new HttpDeleteDynamic();
        }
        // Delete and report each carry just the item id.
        deleteDynamicRequest.setData(dynamicId);
        HttpFacade.postAsync(deleteDynamicRequest, callback);
    }

    @Override
    public void reportDynamic(String dynamicId, HttpCallback<BaseHttpResultBean> callback) {
        if (reportDynamicRequest == null) {
            reportDynamicRequest = new HttpReportDynamic();
        }
        reportDynamicRequest.setData(dynamicId);
        HttpFacade.postAsync(reportDynamicRequest, callback);
    }
}
