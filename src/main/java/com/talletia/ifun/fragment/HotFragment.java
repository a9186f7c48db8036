/*
 * A "hot" discovery feed with a banner carousel as header above a paged list of dynamic posts
 * loaded over HTTP, with swipe-to-refresh, load-more and a retry view for network errors. The
 * loading flag lets one list request run at a time, and page holds the next page index. A
 * first-page load keeps only the leading posts the user is still publishing, then appends server
 * results. EventBus publish events put a local placeholder at the top and record it in
 * publishingMap; later success or failure events update that same placeholder in place. On
 * destroy, the largest item count the adapter reached goes to analytics.
 */
package com.talletia.ifun.fragment;

import android.content.Context;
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

import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpCallback;
import com.talletia.http.HttpFacade;
import com.talletia.ifun.DiscoveryModual.UnPublishDynamicCache;
import com.talletia.ifun.DiscoveryModual.api.DynamicApi;
import com.talletia.ifun.DiscoveryModual.api.DynamicRequester;
import com.talletia.ifun.DiscoveryModual.adapter.ILoadMoreView;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.BaseWebviewActivity;
import com.talletia.ifun.adapter.DynamicFeedAdapter;
import com.talletia.ifun.application.App;
import com.talletia.ifun.banner.Banner;
import com.talletia.ifun.banner.listener.OnBannerListener;
import com.talletia.ifun.banner.loader.ImageLoaderInterface;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.DateUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.base.utils.NetUtil;
import com.talletia.ifun.bean.BannerListBean;
import com.talletia.ifun.bean.DynamicListBean;
import com.talletia.ifun.bean.UnPublishDynamicBean;
import com.talletia.ifun.bean.httpobjs.HttpGetBanner;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.server.PublishDynamicService;
import com.talletia.ifun.view.LoadingFrameLayout;
import com.talletia.ifun.view.NetworkErrorView;
import com.talletia.ifun.view.ScrollTopImageView;
import com.talletia.imagepicker.FileUriUtils;
import com.talletia.imagepicker.ImageLoader2;
import com.talletia.util.AnalyticsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 发现-热门
 */
public class HotFragment extends BaseFragment {
    /**
     * Shown when there is no network or a failed load leaves the feed empty. The next successful
     * load hides it again.
     */
    private NetworkErrorView networkErrorView;

    private class BannerImageLoader implements ImageLoaderInterface {

        @Override
        public void displayImage(Context context, Object path, View imageView) {
            // These casts hold because the banner only ever receives the picUrl strings in
            // bannerUrls.
            ImageLoader2.loadAvatar((ImageView) imageView, (String) path, R.drawable.shr_empty_eee);
        }

        @Override
        public View createImageView(Context context) {
            return null;
        }
    }

    private Banner banner;
    /**
     * The server's banner list, used to find jump2url for a clicked banner by position.
     */
    private List<BannerListBean.BannerBean> banners;
    private DynamicFeedAdapter adapter;

    /**
     * One list object, handed to the banner in initBanner and again in applyBanners, and refilled
     * in place.
     */
    private List<String> bannerUrls = new ArrayList<>();
    /**
     * Handed to the adapter's constructor. Each change made here is followed by a notify call on
     * the adapter.
     */
    private List<DynamicListBean.DynamicBean> dynamicList = new ArrayList<>();

    /**
     * Set while a list request is in flight and cleared in onFinish, so a second load-more or
     * refresh is dropped rather than queued.
     */
    private boolean loading = false;
    private RecyclerView recyclerView;
    private DynamicApi dynamicApi = new DynamicRequester();
    /**
     * Next page to request. It resets to 0 for a first-page load and only increments after a page
     * that returned records.
     */
    private int page = 0;
    private ScrollTopImageView scrollTopView;
    /**
     * Highest item count the adapter reached. For example, 12 items and then 30 after a load-more
     * reports 30.
     */
    private int maxLoadCount;
    private LoadingFrameLayout loadingLayout;
    private SwipeRefreshLayout refreshLayout;
    private View bannerHeadView;
    /**
     * Scratch list reused by filterOwnDynamics to hold the posts it keeps.
     */
    private List<DynamicListBean.DynamicBean> ownDynamics;
    /**
     * Maps each queued unpublished post to the placeholder shown for it in the feed. Entries are
     * added on PUBLISH and removed on SUCCESS. They stay after FAILURE so onResend can find them
     * again.
     */
    private HashMap<UnPublishDynamicBean, DynamicListBean.DynamicBean> publishingMap;

    @Override
    protected String getPageName() {
        return "发现模块-热门页面";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration spans onCreate to onDestroy, so publish and login events are handled for
        // the fragment's whole lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (scrollTopView != null) {
            scrollTopView.destroy();
        }
        if (adapter != null) {
            adapter.onSaveData();
        }
        super.onDestroy();

        // Runs after teardown inside its own try/catch, so an analytics error cannot break
        // onDestroy.
        reportDynamicStats();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The banner exists here because onCreateView builds it through initViews and initBanner.
        banner.startAutoPlay();
    }

    @Override
    public void onStop() {
        super.onStop();
        banner.stopAutoPlay();
    }

    private void reportDynamicStats() {
        try {
            HashMap<String, String> map = new HashMap<>();
            map.put("isLogin", String.valueOf(UserManager.getInstance().isLoggedIn()));
            map.put("maxLoadDataCount", String.valueOf(maxLoadCount));

            AnalyticsUtils.onEventValue("hot_dynamic", map, maxLoadCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hot, container, false);
        initViews(view);
        // Called after initViews, because both requests write into views and lists created there.
        initData();
        return view;
    }

    /**
     * 加载banner数据及动态页面数据
     */
    private void initData() {
        loadBanner();
        loadFirstPage();
    }

    private void addBannerHeaderIfNeeded() {
        // Once added, the header has a parent, so refreshes cannot add it twice. It is added only
        // when banners were received and the adapter exists.
        if (bannerHeadView.getParent() == null) {//banner can be added only once
            if (banners != null && !banners.isEmpty() && adapter != null) {
                adapter.addHeaderView(bannerHeadView);
            }
        }
    }

    private void loadBanner() {
        HttpFacade.postAsync(new HttpGetBanner(), new HttpCallback() {
            @Override
            public void onSuccess(BaseHttpResultBean data) {
                BannerListBean response = (BannerListBean) data;
                applyBanners(response);
            }

            @Override
            public void onFailure(int httpCode, IOException exp, String errMsg) {
                // A failed request can still add the header if banners from an earlier success are
                // present.
                addBannerHeaderIfNeeded();
            }

            public void applyBanners(BannerListBean response) {
                banners = response.urlList;
                // bannerUrls is rebuilt only for a non-empty list. Otherwise the banner restarts
                // with its previous URLs.
                if (!CommonUtils.isListEmpty(banners)) {
                    bannerUrls.clear();
                    for (BannerListBean.BannerBean bean : banners) {
                        bannerUrls.add(bean.picUrl);
                        Logger2.debug("=====", bean.picUrl + " --- " + bean.jump2url);
                    }
                }

                banner.setImages(bannerUrls).start();

                addBannerHeaderIfNeeded();
            }
        });
    }

    private void initViews(View view) {
        loadingLayout = findView(view, R.id.fragment_hot_LoadingFrameLayout);
        // The loading overlay stays until the first list request's onFinish hides it.
        loadingLayout.showLoading();

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_hot_swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadBanner();
                // If a load is already running, this call returns at once. The running request's
                // onFinish still stops the refresh spinner.
                loadDynamicList(true);
            }
        });
        networkErrorView = view.findViewById(R.id.fragment_hot_NetworkError);
        networkErrorView.setOnNetworkLoadListener(new NetworkErrorView.OnNetworkReloadListener() {
            @Override
            public void onReload() {
                loadBanner();
                // Going through loadFirstPage repeats the network check before requesting.
                loadFirstPage();
            }
        });

        adapter = new DynamicFeedAdapter(getActivity(), this, dynamicList);
        adapter.setOnItemClickListener2(adapter);
        adapter.setOnLoadMoreListener(new ILoadMoreView.LoadMoreCallback() {
            @Override
            public void onLoadMore() {
                loadDynamicList(false);
            }
        });

        adapter.setOnItemClickListener2(new DynamicFeedAdapter.OnItemActionListener() {
            @Override
            public void onResend(DynamicListBean.DynamicBean bean) {//重新发布动态
                // A resend finds the queued post for this placeholder, puts it back in the publish
                // cache, starts the publish service, then marks the row as publishing and
                // refreshes it.
                if (bean != null) {
                    UnPublishDynamicBean unPublishBean = findUnPublishBean(bean);
                    if (unPublishBean != null) {
                        UnPublishDynamicCache.addPendingDynamic(unPublishBean);

                        Intent intent = new Intent(getContext(), PublishDynamicService.class);
                        getContext().startService(intent);

                        bean.isPublishing = true;
                        int position = indexOfDynamic(bean);
                        if (position >= 0) {
                            // Data positions are shifted by the header count. With the banner
                            // header present, item 0 is adapter row 1.
                            adapter.notifyItemChanged(position + adapter.getHeaderCount());
                        }
                    }
                }
            }

            @Override
            public void onDelete(DynamicListBean.DynamicBean bean) {
                adapter.removeItem(bean);
            }
        });
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_hot_rv_content);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        scrollTopView = findView(view, R.id.fragment_hot_ScrollTopImageView);
        scrollTopView.setRecylerView(recyclerView);

        initBanner();
    }

    private void initBanner() {
        // Inflated with no parent, so getParent() stays null until addHeaderView attaches it.
        // addBannerHeaderIfNeeded relies on this.
        bannerHeadView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_head_banner, null);

        banner = bannerHeadView.findViewById(R.id.layout_head_banner_v);

        //设置banner样式
        banner.setBannerStyle(1);
        //设置指示器位置（当banner模式中有指示器时）
        banner.setIndicatorGravity(6);
        //设置轮播时间
        banner.setDelayTime(2000);

        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void onBannerClick(int position) {
                // Ignores clicks whose position lies beyond the current banner list.
                if (banners != null && banners.size() > position) {
                    String url = banners.get(position).jump2url;
                    BaseWebviewActivity.start(getContext(), url);
                }
            }
        });

        banner.setImageLoader(new BannerImageLoader());
        banner.setImages(bannerUrls);
        // Starts with whatever bannerUrls holds, which is empty until the banner request returns.
        banner.start();
    }

    public void loadFirstPage() {
        if (!NetUtil.isNetworkAvailable(App.getApplication())) {
            // With no network, the error view is shown and no request is made.
            networkErrorView.setVisibility(View.VISIBLE);
        } else {
            loadDynamicList(true);
        }
    }

    public void loadDynamicList(boolean firstPage) {
        if (loading) {//避免重复加载
            return;
        }
        loading = true;
        if (firstPage) {
            // Only the page index resets here. The old items are pruned in applyDynamicList once
            // the first page arrives.
            page = 0;
        }
        dynamicApi.getDynamics(page, 0, new HttpCallback() {
            @Override
            public void onSuccess(BaseHttpResultBean data) {
                DynamicListBean dynamicList = (DynamicListBean) data;
                applyDynamicList(dynamicList);
            }

            @Override
            public void onFinish() {
                loadingLayout.hideLoading();
                loading = false;

                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int httpCode, IOException exp, String errMsg) {
                // The adapter is told the load failed either way. The error view appears only if
                // nothing is left to show.
                adapter.loadMoreFailure();
                if (adapter.getData().size() == 0 && networkErrorView != null) {
                    networkErrorView.setVisibility(View.VISIBLE);
                }
            }

            public void applyDynamicList(DynamicListBean dynamicList) {
                if (networkErrorView != null && networkErrorView.getVisibility() == View.VISIBLE) {
                    networkErrorView.setVisibility(View.GONE);
                }

                if (dynamicList.recordList == null || dynamicList.recordList.isEmpty()) {
                    // An empty first page still reduces the list to the user's own pending posts.
                    // page is not advanced, so the next load-more asks for the same page.
                    if (page == 0) {
                        filterOwnDynamics();
                        adapter.notifyDataSetChanged();
                    }
                    adapter.loadMoreComplete();
                } else {
                    // For example, a successful page 0 sets page to 1, so the next load-more
                    // requests page 1.
                    adapter.loadMoreSuccess();

                    if (page == 0) {
                        // Before the first page's records are appended, the old list is cut down
                        // to the leading own pending posts, which then stay on top.
                        filterOwnDynamics();
                    }
                    HotFragment.this.dynamicList.addAll(dynamicList.recordList);
                    adapter.notifyDataSetChanged();

                    page++;
                }
                maxLoadCount = Math.max(maxLoadCount, adapter.getDataCount());
            }
        });
    }

    /**
     * 只保留列表开头当前用户尚未发布完成的动态
     */
    private void filterOwnDynamics() {
        // Keeps only the leading run of posts that have no recordId and belong to the current
        // user, and stops at the first one that doesn't. For [own A, own B, server C, own D] the
        // result is [A, B]. The list is emptied when nothing is publishing, the user is not logged
        // in or the uid is empty.
        if (dynamicList == null) {
            return;
        }

        if (publishingMap == null || publishingMap.isEmpty()) {
            dynamicList.clear();
            return;
        }

        if (!UserManager.getInstance().isLoggedIn()) {//未登录
            dynamicList.clear();
            return;
        }

        String uid = UserManager.getInstance().getUserInfo().uid;
        if (TextUtils.isEmpty(uid)) {
            dynamicList.clear();
            return;
        }

        if (ownDynamics == null) {
            ownDynamics = new ArrayList<>();
        } else {
            ownDynamics.clear();
        }

        for (DynamicListBean.DynamicBean bean : dynamicList) {
            if (TextUtils.isEmpty(bean.recordId) && uid.equals(bean.uid)) {
                ownDynamics.add(bean);
            } else {
                break;
            }
        }

        // The list is cleared and refilled in place instead of being replaced, so the object
        // handed to the adapter keeps being used.
        dynamicList.clear();
        dynamicList.addAll(ownDynamics);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        adapter.onActivityResult(requestCode, resultCode, data);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.LoginTypeEvent event) {//登录成功事件
        // After login the first page reloads, and filterOwnDynamics now runs with a user id.
        loadDynamicList(true);
    }

    /**
     * Builds a placeholder feed post from a queued one, using the logged-in user's profile. No
     * recordId is set, which is how filterOwnDynamics and indexOfDynamic tell it apart from server
     * posts.
     */
    private DynamicListBean.DynamicBean toDynamicBean(UnPublishDynamicBean bean) {
        DynamicListBean.DynamicBean dynamicBean = new DynamicListBean.DynamicBean();
        dynamicBean.content = bean.content;
        dynamicBean.isLike = 0;
        dynamicBean.location = bean.locatiion;
        dynamicBean.headUrl = UserManager.getInstance().getUserInfo().avatarUrl;
        dynamicBean.nickName = UserManager.getInstance().getUserInfo().nickname;
        dynamicBean.uid = UserManager.getInstance().getUserInfo().uid;
        // A missing visibility defaults to PUBLIC.
        dynamicBean.disclosureScope = bean.visibility == null ? UnPublishDynamicBean.DynamicVisibility.PUBLIC.getVisibility() : bean.visibility.getVisibility();

        if (bean.filePaths != null) {
            StringBuilder sb = new StringBuilder();
            for (String path : bean.filePaths) {
                sb.append(";");
                sb.append(FileUriUtils.addFilePrefix(path));
            }

            // Each path gets a leading ";", and the first one is then removed. Paths a and b give
            // prefixed(a);prefixed(b), and an empty path list gives "".
            dynamicBean.picUrlList = sb.toString().replaceFirst(";", "");
        }
        return dynamicBean;
    }

    /**
     * 找到某条发送中或者发送失败的动态对应的 {@link UnPublishDynamicBean}
     */
    private UnPublishDynamicBean findUnPublishBean(DynamicListBean.DynamicBean bean) {
        // A reverse lookup by value, comparing each mapped placeholder with equals. Returns null
        // when the bean is null, the map is null or no entry matches.
        UnPublishDynamicBean ret = null;
        if (bean == null || publishingMap == null) {
            return ret;
        }

        Iterator<UnPublishDynamicBean> iterator = publishingMap.keySet().iterator();
        while (iterator.hasNext()) {
            UnPublishDynamicBean key = iterator.next();
            if (bean.equals(publishingMap.get(key))) {
                return key;
            }
        }
        return ret;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.PublishDynamicMessage message) {
        UnPublishDynamicBean unPublishBean = message.bean;
        switch (message.state) {
            case PUBLISH: {
                DynamicListBean.DynamicBean newBean = toDynamicBean(unPublishBean);
                newBean.isPublishing = true;
                if (dynamicList != null) {
                    // The new placeholder goes to the top of the data list, and the list scrolls
                    // to the top so it can be seen.
                    dynamicList.add(0, newBean);

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    if (publishingMap == null) {
                        publishingMap = new HashMap<>();
                    }

                    // Keyed by the queued bean, so the later SUCCESS or FAILURE event for the same
                    // bean finds this placeholder.
                    publishingMap.put(unPublishBean, newBean);

                    recyclerView.scrollToPosition(0);
                }
            }
            break;
            case SUCCESS: {
                if (publishingMap != null) {
                    DynamicListBean.DynamicBean dynamicBean = publishingMap.get(unPublishBean);
                    if (dynamicBean != null) {
                        dynamicBean.isPublishing = false;
                        // Giving the placeholder the server recordId lets indexOfDynamic match it
                        // by id. filterOwnDynamics also stops treating it as pending.
                        dynamicBean.recordId = unPublishBean.recordId;
                        dynamicBean.time = DateUtils.DATE_TIME_FORMAT.format(System.currentTimeMillis());
                        int pos = indexOfDynamic(dynamicBean);
                        if (pos >= 0) {
                            adapter.notifyItemChanged(pos + adapter.getHeaderCount());
                        }
                    }
                    // Removed only on success. On failure the entry stays so onResend can queue it
                    // again.
                    publishingMap.remove(unPublishBean);
                }
            }
            break;
            case FAILURE: {
                if (publishingMap != null) {
                    DynamicListBean.DynamicBean dynamicBean = publishingMap.get(unPublishBean);
                    if (dynamicBean != null) {
                        dynamicBean.isPublishing = false;
                        int pos = indexOfDynamic(dynamicBean);
                        if (pos >= 0) {
                            adapter.notifyItemChanged(pos + adapter.getHeaderCount());
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Returns the index in dynamicList, or -1 for null or no match. A recordId match wins, and
     * otherwise equals is used. Callers add the adapter header count to get the row.
     */
    private int indexOfDynamic(DynamicListBean.DynamicBean dynamicBean) {
        int ret = -1;
        if (dynamicBean == null) {
            return ret;
        }

        if (dynamicList != null && !dynamicList.isEmpty()) {
            for (int i = 0; i < dynamicList.size(); i++) {
                DynamicListBean.DynamicBean bean = dynamicList.get(i);
                if ((dynamicBean.recordId != null && dynamicBean.recordId.equals(bean.recordId))
                        || dynamicBean.equals(bean)) {
                    ret = i;
                    break;
                }
            }
        }

        return ret;
    }
}
