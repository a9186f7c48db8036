/*
 * Defines the calls between a push-history presenter and its view. The presenter deletes one
 * PushHistoryBean, clears a user's history of one PushType, and loads history from an index or as
 * a page older than a push time. The view replaces or appends the list and shows progress, empty,
 * error and refresh states.
 */
package com.talletia.ifun.contract;

import com.talletia.ifun.base.mvp.BaseContract;
import com.talletia.ifun.data.local.sqlite.beans.PushHistoryBean;

import java.util.List;

public interface PushHistoryContract {

    interface Presenter {
        void deleteHistory(PushHistoryBean bean);

        void clearHistory(String userId, PushHistoryBean.PushType type);

        void loadHistory(String userId, PushHistoryBean.PushType type, int latestIndex);

        void loadHistoryPage(String userId, PushHistoryBean.PushType type, long lastPushTime, int pageSize);
    }

    interface View2 extends BaseContract.View2 {

        void showHistory(List<PushHistoryBean> list);

        void appendHistory(List<PushHistoryBean> list);

        void showProgress();

        void hideProgress();

        void showEmptyView();

        void showErrorView();

        void refreshList();
    }
}
