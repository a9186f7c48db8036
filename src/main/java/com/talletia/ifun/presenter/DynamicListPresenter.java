/*
 * Loads a user's dynamics through HttpGetUserDynamics and pushes the results into a
 * DynamicListView. loadDynamics sends a cursor of "0" and replaces the shown list, while
 * loadMoreDynamics sends a caller-supplied recordId and appends. Both success paths end the
 * refresh and loading indicators before choosing between showing data and the no-data state. Every
 * callback looks the view up again, since it may be gone by the time the response arrives.
 */
package com.talletia.ifun.presenter;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpCallback;
import com.talletia.http.HttpFacade;
import com.talletia.ifun.activity.DynamicListView;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.BasePresenter;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.CrashUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.base.utils.NetUtil;
import com.talletia.ifun.bean.DynamicListBean;
import com.talletia.ifun.bean.httpobjs.HttpGetUserDynamics;

import java.io.IOException;
import java.util.List;

public class DynamicListPresenter extends BasePresenter<DynamicListView> implements DynamicListApi {


    @Override
    public void loadDynamics(String uid) {
        if (!NetUtil.isNetworkAvailable(App.getApplication())) {
            DynamicListView dynamicListView = getView();
            if (dynamicListView != null) {
                dynamicListView.onRefreshStart();
            }
        }
        // A null or empty uid stops before any request: the indicators are reset and the problem
        // goes to CrashUtils rather than to the view.
        if (TextUtils.isEmpty(uid)) {
            resetLoadingState();
            CrashUtils.reportError(this.getClass().getSimpleName() + "uid is null or empty");
            return;
        }

        HttpGetUserDynamics httpGetUserDynamics = new HttpGetUserDynamics();
        // The fixed cursor "0" is what separates this request from loadMoreDynamics, which sends a
        // recordId in the same position.
        httpGetUserDynamics.setData(uid, "0");
        HttpFacade.postAsync(httpGetUserDynamics, new HttpCallback<DynamicListBean>() {
            @Override
            public void onFinish() {
                // onFinish only logs. Indicators are handled in onFailure and in the success
                // handler.
                Logger2.debug("=====DK", this.getClass().getSimpleName() + "MyDynamicPresenter getData onCompleted");
            }

            @Override
            public void onFailure(int code, @Nullable IOException e, String message) {
                // On failure the view hides loading, ends the refresh and shows its error state,
                // in that order.
                DynamicListView dynamicListView = getView();
                if (dynamicListView != null) {
                    dynamicListView.hideLoading();
                    dynamicListView.onRefreshComplete();
                    dynamicListView.onError();
                }
            }

            @Override
            public void onSuccess(DynamicListBean dynamicListBean) {
                handleDynamicList(dynamicListBean);
            }

            public void handleDynamicList(DynamicListBean dynamicListBean) {
                List<DynamicListBean.DynamicBean> dynamicBeanList = dynamicListBean.recordList;
                DynamicListView view = getView();
                if (view != null) {
                    view.onRefreshComplete();
                    view.hideLoading();
                    // With records present, load-more is completed and the whole list is replaced.
                    // When isListEmpty reports no records, showNoData runs and then
                    // onLoadMoreStart.
                    if (!CommonUtils.isListEmpty(dynamicBeanList)) {
                        view.onLoadMoreComplete();
                        view.replaceDynamicList(dynamicBeanList);
                    } else {
                        view.showNoData();
                        view.onLoadMoreStart();
                    }
                }
            }
        });
    }

    /**
     * Used only by loadDynamics's empty-uid path. It hides loading and ends the refresh, and does
     * nothing when no view is attached.
     */
    private void resetLoadingState() {
        DynamicListView dynamicListView = getView();
        if (dynamicListView != null) {
            dynamicListView.hideLoading();
            dynamicListView.onRefreshComplete();
        }
    }

    @Override
    public void loadMoreDynamics(String uid, String recordId) {
        HttpGetUserDynamics httpGetUserDynamics = new HttpGetUserDynamics();
        httpGetUserDynamics.setData(uid, recordId);
        HttpFacade.postAsync(httpGetUserDynamics, new HttpCallback<DynamicListBean>() {
            @Override
            public void onFinish() {
                Logger2.debug("=====DK", this.getClass().getSimpleName() + "MyDynamicPresenter getMoreData onCompleted !");
            }

            @Override
            public void onFailure(int code, @Nullable IOException e, String message) {
                // Failure only calls onError. The refresh and loading indicators are not touched
                // here.
                if (getView() != null) {
                    getView().onError();
                }
            }

            @Override
            public void onSuccess(DynamicListBean dynamicListBean) {
                handleDynamicList(dynamicListBean);
            }

            public void handleDynamicList(DynamicListBean dynamicListBean) {
                List<DynamicListBean.DynamicBean> dynamicBeanList = dynamicListBean.recordList;
                DynamicListView view = getView();
                if (view != null) {
                    view.onRefreshComplete();
                    view.hideLoading();
                    if (!CommonUtils.isListEmpty(dynamicBeanList)) {
                        view.onLoadMoreComplete();
                        // Records are appended rather than replaced. An empty page takes the same
                        // showNoData and onLoadMoreStart path as the first load.
                        view.appendDynamicList(dynamicBeanList);
                    } else {
                        view.showNoData();
                        view.onLoadMoreStart();
                    }
                }
            }
        });

    }
}
