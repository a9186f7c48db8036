/*
 * Callbacks a paged feed screen implements: start and end signals for refresh and load-more, the
 * empty and error states, and replacing versus appending fetched items.
 */
package com.talletia.ifun.activity;

import com.talletia.ifun.base.mvp.view.View2;
import com.talletia.ifun.bean.DynamicListBean;

import java.util.List;

/**
 * View of a paged feed list (DynamicListPresenter).
 */
public interface DynamicListView extends View2 {
    void onRefreshStart();

    void onRefreshComplete();

    void onLoadMoreStart();

    void onLoadMoreComplete();

    void showNoData();

    void onError();

    void replaceDynamicList(List<DynamicListBean.DynamicBean> list);

    void appendDynamicList(List<DynamicListBean.DynamicBean> list);
}
