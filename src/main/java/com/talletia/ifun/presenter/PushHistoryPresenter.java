/*
 * Presents the push history list by delegating queries and deletions to a PushHistoryModelImpl it
 * creates itself. loadHistory passes 0 as the timestamp and replaces the shown list, while
 * loadHistoryPage passes a caller-supplied timestamp and appends. Results come back through
 * EmptyCallback subclasses that override only onSuccess, so a model error changes nothing on
 * screen. The deletion calls take no callback: clearHistory updates the view straight after
 * calling, and deleteHistory does not update it.
 */
package com.talletia.ifun.presenter;

import com.talletia.ifun.base.BasePresenter;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.contract.PushHistoryContract;
import com.talletia.ifun.data.local.sqlite.beans.PushHistoryBean;
import com.talletia.ifun.listener.EmptyCallback;
import com.talletia.ifun.model.PushHistoryModel;
import com.talletia.ifun.model.PushHistoryModelImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * 投屏记录
 */

public class PushHistoryPresenter extends BasePresenter<PushHistoryContract.View2> implements PushHistoryContract.Presenter {
    /**
     * Created in the constructor and never reassigned, so each presenter has its own model
     * instance.
     */
    private PushHistoryModel<PushHistoryBean> historyModel;

    public PushHistoryPresenter() {
        historyModel = new PushHistoryModelImpl();
    }

    @Override
    public void loadHistory(String userId, PushHistoryBean.PushType pushType, int rowSize) {
        historyModel.queryHistory(userId, pushType, 0, rowSize, new EmptyCallback<List<PushHistoryBean>>() {
            @Override
            public void onSuccess(List<PushHistoryBean> objects) {
                super.onSuccess(objects);
                PushHistoryContract.View2 view = getView();
                if (view == null) {
                    return;
                }
                view.showProgress();
                view.hideProgress();
                // An empty result still replaces the list with an empty one before showErrorView,
                // so earlier items are cleared from the view.
                if (CommonUtils.isListEmpty(objects)) {
                    view.showHistory(new ArrayList<PushHistoryBean>());
                    view.showErrorView();
                } else {
                    view.showHistory(objects);
                    view.refreshList();
                }
            }
        });
    }

    @Override
    public void loadHistoryPage(String userId, PushHistoryBean.PushType pushType, long timeStamp, int rowSize) {
        historyModel.queryHistory(userId, pushType, timeStamp, rowSize, new EmptyCallback<List<PushHistoryBean>>() {
            @Override
            public void onSuccess(List<PushHistoryBean> objects) {
                super.onSuccess(objects);
                PushHistoryContract.View2 view = getView();
                if (view == null) {
                    return;
                }
                // An empty page only calls showErrorView. The items already shown are not passed
                // to the view again.
                if (CommonUtils.isListEmpty(objects)) {
                    view.showErrorView();
                } else {
                    view.appendHistory(objects);
                    view.refreshList();
                }
            }
        });
    }

    @Override
    public void clearHistory(String userId, PushHistoryBean.PushType pushType) {
        // The empty view is shown without waiting on deleteHistoryByType, which returns no result
        // here.
        historyModel.deleteHistoryByType(userId, pushType);
        PushHistoryContract.View2 view = getView();
        if (view == null) {
            return;
        }
        view.showEmptyView();
    }

    @Override
    public void deleteHistory(PushHistoryBean pushHistory) {
        // A null bean is ignored. Otherwise the row is deleted by its rowId and the view is not
        // notified.
        if (pushHistory != null) {
            historyModel.deleteHistory(pushHistory.getRowId());
        }
    }
}
