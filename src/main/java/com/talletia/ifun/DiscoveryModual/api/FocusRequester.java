/*
 * Implements follow and unfollow by writing the user id onto a lazily created request object kept
 * per operation and posting it through HttpFacade.postAsync with the caller's callback.
 */
package com.talletia.ifun.DiscoveryModual.api;

import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpCallback;
import com.talletia.http.HttpFacade;
import com.talletia.ifun.bean.httpobjs.HttpAddFocus;
import com.talletia.ifun.bean.httpobjs.HttpCancelFocus;

public class FocusRequester implements FocusApi {
    /**
     * Separate objects for add and cancel, so one call's id never overwrites the other's stored
     * data.
     */
    private HttpAddFocus addFocusRequest;
    private HttpCancelFocus cancelFocusRequest;

    @Override
    public void addFocus(final String userId, final HttpCallback<BaseHttpResultBean> callback) {
        if (addFocusRequest == null) {
            addFocusRequest = new HttpAddFocus();
        }
        addFocusRequest.setData(userId);
        HttpFacade.postAsync(addFocusRequest, callback);
    }

    @Override
    public void cancelFocus(final String userId, final HttpCallback<BaseHttpResultBean> callback) {
        if (cancelFocusRequest == null) {
            cancelFocusRequest = new HttpCancelFocus();
        }

        cancelFocusRequest.setData(userId);
        HttpFacade.postAsync(cancelFocusRequest, callback);
    }
}
