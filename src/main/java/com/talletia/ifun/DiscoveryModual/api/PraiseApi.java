/*
 * Declares praising an item, cancelling a praise and fetching an item's praise list; praise and
 * list also take a user id, while cancel takes only the item id.
 */
package com.talletia.ifun.DiscoveryModual.api;

import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpCallback;
import com.talletia.ifun.bean.PraiseListResultBean;

public interface PraiseApi {
    void praiseDynamic(String dynamicId, String userId, HttpCallback<BaseHttpResultBean> callback);

    void cancelPraiseDynamic(String dynamicId, HttpCallback<BaseHttpResultBean> callback);

    void getPraiseList(String dynamicId, String userId, HttpCallback<PraiseListResultBean> callback);
}
