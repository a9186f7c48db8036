package com.talletia.ifun.DiscoveryModual.adapter;

import android.view.View;

/**
 * The load-more row of BaseRecyclerViewAdapter and its state.
 */
public interface ILoadMoreView {
    enum LoadingState {INIT, LOADING, SUCCESS, FAILURE, COMPLETED}

    void setLoadingState(LoadingState state);

    LoadingState getLoadingState();

    View getLoadMoreView();

    interface RequestLoadMoreListener {
        void onLoadMore();
    }

    /** The same listener under the name the screens use. */
    interface LoadMoreCallback extends RequestLoadMoreListener {
    }
}
