/*
 * Implements the praise operations by setting the arguments on one reused request object per
 * operation, created on first use, and posting it through HttpFacade.postAsync with the caller's
 * callback.
 */
package com.talletia.ifun.DiscoveryModual.api;

import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpCallback;
import com.talletia.http.HttpFacade;
import com.talletia.ifun.bean.PraiseListResultBean;
import com.talletia.ifun.bean.httpobjs.HttpCancelPraiseDynamic;
import com.talletia.ifun.bean.httpobjs.HttpGetPraiseList;
import com.talletia.ifun.bean.httpobjs.HttpPraiseDynamic;

public class PraiseRequester implements PraiseApi {
    /**
     * Three independent request objects, so praising, cancelling and listing never overwrite each
     * other's stored data.
     */
    private HttpPraiseDynamic praiseDynamicRequest;
    private HttpCancelPraiseDynamic cancelPraiseRequest;
    private HttpGetPraiseList getPraiseListRequest;


    @Override
    public void praiseDynamic(String dynamicId, String userId, HttpCallback<BaseHttpResultBean> callback) {
        if (praiseDynamicRequest == null) {
            praiseDynamicRequest = new HttpPraiseDynamic();
        }

        praiseDynamicRequest.setData(dynamicId, userId);
        HttpFacade.postAsync(praiseDynamicRequest, callback);
    }

    @Override
    public void cancelPraiseDynamic(String dynamicId, HttpCallback<BaseHttpResultBean> callback) {
        if (cancelPraiseRequest == null) {
            cancelPraiseRequest = new HttpCancelPraiseDynamic();
        }
        // Only the item id is sent when cancelling; no user id is passed.
        cancelPraiseRequest.setData(dynamicId);
        HttpFacade.postAsync(cancelPraiseRequest, callback);
    }

    @Override
    public void getPraiseList(String dynamicId, String userId, HttpCallback<PraiseListResultBean> callback) {
        if (getPraiseListRequest == null) {
            getPraiseListRequest = new HttpGetPraiseList();
        }
        // The list request stores dynamicId then userId before each post.
        getPraiseListRequest.setData(dynamicId, userId);
        HttpFacade.postAsync(getPraiseListRequest, callback);
    }
}
