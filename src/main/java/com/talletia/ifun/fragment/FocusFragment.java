/*
 * Shows a paged feed of DynamicListBean records with pull-to-refresh, load-more, a network-error
 * view and an empty view that invites signed-out users to log in or register. onCreateView builds
 * the views and then calls checkNetworkAndLoad. loadDynamics admits one request at a time; its
 * callback fills dynamicList, moves pageIndex forward, tracks the largest item count, and calls
 * updateEmptyState to pick the visible view. The fragment is registered on EventBus in onCreate
 * and unregistered in onDestroy, and login changes and flag messages trigger reloads.
 */
package com.talletia.ifun.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.http.BaseHttpResultBean;
import com.talletia.ifun.DiscoveryModual.adapter.ILoadMoreView;
import com.talletia.ifun.DiscoveryModual.api.DynamicApi;
import com.talletia.ifun.DiscoveryModual.api.DynamicRequester;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.newlogin.LoginNewActivity;
import com.talletia.ifun.activity.newlogin.RegisterActivity;
import com.talletia.ifun.adapter.DynamicFeedAdapter;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.NetUtil;
import com.talletia.ifun.bean.DynamicListBean;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.view.LoadingFrameLayout;
import com.talletia.ifun.view.NetworkErrorView;
import com.talletia.ifun.view.ScrollTopImageView;
import com.talletia.util.AnalyticsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FocusFragment extends BaseFragment implements View.OnClickListener {


    private NetworkErrorView errorView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private DynamicFeedAdapter adapter;
    private ScrollTopImageView scrollTopView;
    /**
     * Backing list shared with the adapter; every change here must be followed by an adapter
     * notify.
     */
    private List<DynamicListBean.DynamicBean> dynamicList = new ArrayList<>();
    private View notLoginView;

    /**
     * Set while a request is in flight and cleared only in onFinish; calls to loadDynamics made
     * meanwhile are dropped, not queued.
     */
    private boolean loading = false;
    private DynamicApi dataSource = new DynamicRequester();
    private LoadingFrameLayout loadingLayout;
    private TextView hintText;
    private ImageView hintImage;
    private View loginParentView;
    /**
     * Largest adapter item count seen, sent to analytics on each onStop.
     */
    private int maxLoadCount;
    /**
     * Next page to request; reset to 0 on refresh and advanced only after a page that returned
     * records.
     */
    private int pageIndex = 0;

    @Override
    protected String getPageName() {
        return "发现模块-关注页面";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        reportStatistics();
    }

    /**
     * Exceptions are caught and printed so an analytics failure cannot break onStop.
     */
    private void reportStatistics() {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("maxLoadDataCount", String.valueOf(maxLoadCount));
            AnalyticsUtils.onEventValue("focus_dynamic", params, maxLoadCount);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        //反注册事件
        EventBus.getDefault().unregister(this);
        if (scrollTopView != null) {
            scrollTopView.destroy();
        }
        if (adapter != null) {
            adapter.onSaveData();
        }
        super.onDestroy();
    }

    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_hot, container, false);
        initViews(fragmentView);
        initData();
        return fragmentView;
    }

    private void initData() {
        checkNetworkAndLoad();
    }

    /**
     * initNotLoginView runs first because updateEmptyState, called at the end when signed out,
     * needs its views and the error view. Signed in shows the loading frame until the first
     * request finishes.
     */
    private void initViews(View fragmentView) {
        initNotLoginView();

        loadingLayout = findView(fragmentView, R.id.fragment_hot_LoadingFrameLayout);
        refreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.fragment_hot_swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDynamics(true);
            }
        });


        errorView = (NetworkErrorView) fragmentView.findViewById(R.id.fragment_hot_NetworkError);
        errorView.setOnNetworkLoadListener(new NetworkErrorView.OnNetworkReloadListener() {
            @Override
            public void onReload() {
                checkNetworkAndLoad();
            }
        });

        adapter = new DynamicFeedAdapter(getActivity(), this, dynamicList);
        // The adapter handles its own item clicks.
        adapter.setOnItemClickListener2(adapter);
        adapter.setOnLoadMoreListener(new ILoadMoreView.LoadMoreCallback() {
            @Override
            public void onLoadMore() {
                loadDynamics(false);
            }
        });
        recyclerView = (RecyclerView) fragmentView.findViewById(R.id.fragment_hot_rv_content);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        scrollTopView = findView(fragmentView, R.id.fragment_hot_ScrollTopImageView);
        scrollTopView.setRecylerView(recyclerView);

        if (UserManager.getInstance().isLoggedIn()) {
            loadingLayout.showLoading();
        } else {
            updateEmptyState();
        }
    }

    /**
     * Inflated without a parent because it is later handed to the adapter as its empty view.
     */
    private void initNotLoginView() {
        notLoginView = LayoutInflater.from(getContext()).inflate(R.layout.focus_dynamic_not_login, null);
        loginParentView = findView(notLoginView, R.id.focus_dynamic_not_login_login_parent_ll);
        hintText = findView(notLoginView, R.id.focus_dynamic_not_login_text);
        hintImage = findView(notLoginView, R.id.focus_dynamic_not_login_image);

        notLoginView.findViewById(R.id.focus_dynamic_not_login_register_tv).setOnClickListener(this);
        notLoginView.findViewById(R.id.focus_dynamic_not_login_login_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.focus_dynamic_not_login_register_tv:// 注册
                startActivity(new Intent(getContext(), RegisterActivity.class));
                break;
            case R.id.focus_dynamic_not_login_login_tv:// 登录
                startActivity(new Intent(getContext(), LoginNewActivity.class));
                break;
        }
    }

    /**
     * Without a network only the error view is shown and no request is made; the error view's
     * reload calls back here.
     */
    public void checkNetworkAndLoad() {
        if (!NetUtil.isNetworkAvailable(App.getApplication())) {
            errorView.setVisibility(View.VISIBLE);
        } else {
            loadDynamics(true);
        }
    }

    /**
     * Example: after two pages with records pageIndex is 2. A refresh resets it to 0, and the
     * callback clears the list before adding, so the list then holds only the first page.
     */
    public void loadDynamics(final boolean refresh) {
        if (loading) {
            return;
        }
        loading = true;
        if (refresh) {
            pageIndex = 0;
        }
        dataSource.getDynamics(pageIndex, 1, new com.talletia.http.HttpCallback() {
            @Override
            public void onSuccess(BaseHttpResultBean result) {
                notifySuccess((DynamicListBean) result);
            }

            // Hides the loading frame, frees the loading gate and stops the refresh spinner.
            @Override
            public void onFinish() {
                loadingLayout.hideLoading();
                loading = false;
                refreshLayout.setRefreshing(false);
            }


            // A null or empty record list ends load-more and leaves pageIndex unchanged; on
            // refresh the cleared list is still redrawn.
            public void notifySuccess(DynamicListBean dynamicListBean) {
                if (refresh) {
                    dynamicList.clear();
                }
                if (dynamicListBean.recordList != null && !dynamicListBean.recordList.isEmpty()) {
                    adapter.loadMoreSuccess();
                    dynamicList.addAll(dynamicListBean.recordList);
                    adapter.notifyDataSetChanged();
                    pageIndex++;
                } else {
                    if (refresh) {
                        adapter.notifyDataSetChanged();
                    }
                    adapter.loadMoreComplete();
                }
                // Measured after the change, so a refresh that shrinks the list never lowers the
                // stored maximum.
                maxLoadCount = Math.max(maxLoadCount, adapter.getDataCount());
                updateEmptyState();
            }

            // Failure keeps the current list and only marks load-more as failed before updating
            // the empty state.
            @Override
            public void onFailure(int errorNo, IOException exception, String nameValues) {
                adapter.loadMoreFailure();
                updateEmptyState();
            }
        });

    }

    /**
     * Returns when the adapter is not yet built. With items, the error view is hidden. With none
     * and a network, the empty view is attached once and set up for the login state. With none and
     * no network, the error view is shown.
     */
    private void updateEmptyState() {
        if (adapter == null) {
            return;
        }
        if (adapter.getDataCount() > 0) {
            if (errorView != null && errorView.getVisibility() != View.GONE) {
                errorView.setVisibility(View.GONE);
            }
        } else {
            if (NetUtil.isNetworkAvailable(App.getApplication())) {
                errorView.setVisibility(View.GONE);
                if (adapter.getEmptyView() == null) {
                    adapter.setEmptyView(notLoginView);
                }
                if (UserManager.getInstance().isLoggedIn()) {
                    loginParentView.setVisibility(View.GONE);
                    hintImage.setVisibility(View.VISIBLE);
                    hintText.setText(R.string.no_dynamics);
                } else {
                    loginParentView.setVisibility(View.VISIBLE);
                    hintImage.setVisibility(View.GONE);
                    hintText.setText(R.string.focus_fragment_not_login_hint);
                }
            } else {
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded so the adapter can handle requests started from its items.
        adapter.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When the user is signed out the shown data is cleared at once; in every case a refresh from
     * page 0 is requested, which the loading gate drops if a request is running.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.LoginTypeEvent loginTypeEvent) {

        if (!UserManager.getInstance().isLoggedIn()) {
            if (adapter != null) {
                adapter.getData().clear();
                adapter.notifyDataSetChanged();
            }
        }
        loadDynamics(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.FlagMessageEvent flagEvent) {
        // A non-empty message reloads only when the feed is empty.
        if (!TextUtils.isEmpty(flagEvent.message)) {
            if (adapter.getDataCount() == 0) {
                loadDynamics(true);
            }
        }
    }
}
