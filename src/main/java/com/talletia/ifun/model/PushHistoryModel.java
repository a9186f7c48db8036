/*
 * Contract for saving, deleting and paging push history records per owner and push type, where
 * queries hand their list back asynchronously through a ResultCallback.
 */
package com.talletia.ifun.model;

import com.talletia.ifun.base.mvp.callback.ResultCallback;
import com.talletia.ifun.base.mvp.model.Marker;
import com.talletia.ifun.data.local.sqlite.beans.PushHistoryBean;

import java.util.List;

public interface PushHistoryModel<T> extends Marker {

    void saveHistory(T data);

    void deleteHistoryByType(String ownerId, PushHistoryBean.PushType pushType);

    void deleteHistory(String ownerId);

    void queryHistory(String ownerId, PushHistoryBean.PushType pushType, long lastTime, int fetchCount, ResultCallback<List<PushHistoryBean>> callback);

}
