/*
 * Abstract profile screen for one user, chosen by the "uid" argument, with a header of profile
 * details above a paged feed of that user's posts. After the activity is created, refresh sends
 * the profile request and the first feed page request side by side. Pull-to-refresh repeats both,
 * and the adapter's load-more callback fetches later pages keyed by the last loaded record id. The
 * header is the list's header view and stays invisible until profile data arrives. A scroll
 * listener puts the subclass title into the title bar once the name text leaves the screen. The
 * follow button toggles following through FocusRequester, adjusts the local fans count and posts
 * the new state on EventBus.
 */
package com.talletia.ifun.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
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

import com.talletia.Player.PlayerLauncher;
import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpCallback;
import com.talletia.http.HttpFacade;
import com.talletia.http.MessageHttpCallback;
import com.talletia.ifun.DiscoveryModual.adapter.ILoadMoreView;
import com.talletia.ifun.DiscoveryModual.api.FocusApi;
import com.talletia.ifun.DiscoveryModual.api.FocusRequester;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.DiscoveryModual.activity.PraiseListActivity;
import com.talletia.ifun.activity.newlogin.LoginNewActivity;
import com.talletia.ifun.adapter.DynamicFeedAdapter;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.base.utils.NetUtil;
import com.talletia.ifun.bean.DynamicListBean;
import com.talletia.ifun.bean.PersonalInfoBean;
import com.talletia.ifun.bean.httpobjs.HttpGetUserDynamics;
import com.talletia.ifun.bean.httpobjs.HttpGetUserInfo;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.view.CommonTitleView;
import com.talletia.ifun.view.ScrollTopImageView;
import com.talletia.util.DidlUtil;
import com.talletia.util.ImageDescriptionInfo;
import com.talletia.util.StringUtils;
import com.talletia.util.ViewUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class PersonalPageFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Read from the "uid" argument in onCreate. It stays null when no arguments are set and is
     * passed unchanged to every request.
     */
    protected String uid = null;

    private HttpGetUserInfo userInfoRequest = new HttpGetUserInfo();
    private HttpGetUserDynamics dynamicsRequest;
    /**
     * Lets only one feed request run at a time; onFinish resets it.
     */
    private boolean isLoading;
    private FocusApi followController;
    /**
     * True while a follow or unfollow request is in flight. Follow button taps are ignored until
     * onFinish clears it.
     */
    private boolean isFocusRequesting;
    /**
     * Backing list handed to the adapter. loadDynamics changes it in place and then notifies the
     * adapter.
     */
    private List<DynamicListBean.DynamicBean> dynamicList = new ArrayList<>();
    private RecyclerView.OnScrollListener scrollListener;

    protected CommonTitleView titleView;
    protected ImageView titleRightImage;
    protected View headerView;
    protected ImageView avatarImage;
    protected TextView nameText;
    protected TextView focusedCountText;
    protected TextView fansCountText;
    protected TextView praisedCountText;
    protected TextView focusOtherText;
    protected TextView sexText;
    protected TextView starsText;
    protected View emptyLayout;
    protected TextView emptyText;
    protected ImageView emptyImage;

    protected SwipeRefreshLayout refreshLayout;
    protected RecyclerView recyclerView;
    protected DynamicFeedAdapter adapter;

    protected ScrollTopImageView scrollTopImage;
    protected PersonalInfoBean personalInfo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            uid = bundle.getString("uid");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_personal_page, container, false);
        // bindViews runs before setupContent, so subclasses can rely on every bound view and on
        // the adapter already existing.
        bindViews(rootView);
        setupContent();
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts only here, after onCreateView has bound the views that the callbacks
        // update.
        loadInitial();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the adapter once it exists.
        if (adapter != null) {
            adapter.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed and nulled, so a second onDestroy call skips this step.
        if (scrollListener != null) {
            recyclerView.removeOnScrollListener(scrollListener);
            scrollListener = null;
        }
        if (adapter != null) {
            adapter.onSaveData();
        }
    }


    private void bindViews(View rootView) {
        // initHeader must run first because the adapter created below attaches headerView.
        initHeader();
        titleView = (CommonTitleView) findView(rootView, R.id.fragment_personal_page_title_view);
        titleRightImage = (ImageView) findView(rootView, R.id.fragment_personal_page_title_right_image);
        titleRightImage.setOnClickListener(this);
        refreshLayout = (SwipeRefreshLayout) findView(rootView, R.id.fragment_personal_page_SwipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        adapter = new DynamicFeedAdapter(getContext(), this, dynamicList, true);
        adapter.addHeaderView(headerView);
        // The adapter is registered as its own item click listener.
        adapter.setOnItemClickListener2(adapter);
        adapter.setOnLoadMoreListener(new ILoadMoreView.LoadMoreCallback() {
            @Override
            public void onLoadMore() {
                loadDynamics(false);
            }
        });

        recyclerView = (RecyclerView) findView(rootView, R.id.fragment_personal_page_recyclerView);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The hit rect is taken once while binding. The same Rect is then reused as the output of
        // getLocalVisibleRect on every scroll event.
        final Rect scrollBounds = new Rect();
        recyclerView.getHitRect(scrollBounds);
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Skip when the scroll direction cannot change the current title state
                if (!((dy > 0 && titleVisible == true) || (dy < 0 && titleVisible == false))) {
                    // The title is switched only while the first visible position is 0 or less,
                    // meaning the header, or -1 when nothing is laid out. If any part of nameText
                    // is still visible, the bar title is cleared; otherwise the getTitleText value
                    // is shown. Example: scrolling down (dy > 0) with the title hidden passes the
                    // direction check, and once nameText leaves the screen the title appears and
                    // titleVisible becomes true.
                    int fisrtVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                    Logger2.debug("onScrolled", "fisrtVisiblePosition=" + fisrtVisiblePosition + ",dy=" + dy);
                    if (fisrtVisiblePosition <= 0) {
                        if (nameText.getLocalVisibleRect(scrollBounds)) {
                            if (titleVisible == true) {
                                Logger2.debug("onScrolled", "标题不可见");
                                titleView.setTitle("");
                                titleVisible = false;
                            }
                        } else if (titleVisible == false) {
                            Logger2.debug("onScrolled", "标题可见");
                            String titleText = getTitleText();
                            if (titleText != null) {
                                titleView.setTitle(titleText);
                            }
                            titleVisible = true;
                        }
                    }
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        scrollTopImage = (ScrollTopImageView) findView(rootView, R.id.fragment_personal_page_ScrollTopImageView);
        scrollTopImage.setRecylerView(recyclerView);
    }

    private void initHeader() {
        // Inflated with no parent because the adapter, not a layout, places it in the list.
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.personal_page_header, null);
        nameText = (TextView) findView(headerView, R.id.personal_page_header_name_tv);
        avatarImage = (ImageView) findView(headerView, R.id.personal_page_header_avatar_iv);
        sexText = (TextView) findView(headerView, R.id.personal_page_header_sex_tv);
        starsText = (TextView) findView(headerView, R.id.personal_page_header_stars_tv);
        focusedCountText = (TextView) findView(headerView, R.id.personal_page_header_count_focused_tv);
        fansCountText = (TextView) findView(headerView, R.id.personal_page_header_count_fans_tv);
        praisedCountText = (TextView) findView(headerView, R.id.personal_page_header_count_praised_tv);
        focusOtherText = (TextView) findView(headerView, R.id.personal_page_header_focus_other_tv);
        findView(headerView, R.id.personal_page_header_count_focused_ll).setOnClickListener(this);
        findView(headerView, R.id.personal_page_header_count_fans_ll).setOnClickListener(this);
        avatarImage.setOnClickListener(this);
        focusOtherText.setOnClickListener(this);
        emptyLayout = findView(headerView, R.id.personal_page_header_empty_layout);
        emptyText = (TextView) findView(headerView, R.id.personal_page_header_empty_layout_text);
        emptyImage = (ImageView) findView(headerView, R.id.personal_page_header_empty_layout_image);
        headerView.setVisibility(View.INVISIBLE);  // 数据请求未返回之前不显示
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.personal_page_header_count_focused_ll:
                PraiseListActivity.startFocus(getContext(), uid);
                break;
            case R.id.personal_page_header_count_fans_ll:
                PraiseListActivity.startFans(getContext(), uid);
                break;
            case R.id.personal_page_header_avatar_iv:
                showAvatar();
                break;
            case R.id.personal_page_header_focus_other_tv:
                if (!UserManager.getInstance().isLoggedIn()) {
                    startActivity(new Intent(getContext(), LoginNewActivity.class));
                    return;
                }
                if (personalInfo != null && !isFocusRequesting) {
                    if (personalInfo.isFocusedOther()) {
                        unfollowUser();
                    } else {
                        followUser();
                    }
                }
                break;
        }
    }

    /**
     * Built on the first avatar tap and reused after that; castHelper is created in the same
     * block, so both exist together.
     */
    ImageDescriptionInfo imageInfo;

    PlayerLauncher castHelper;

    private void showAvatar() {
        if (personalInfo != null) {
            if (imageInfo == null) {
                List<String> urls = new ArrayList<>();
                urls.add(personalInfo.headUrl);
                castHelper = new PlayerLauncher(getContext());
                List<String> metaDatas = new ArrayList<>();
                String metadata;
                try {
                    // The metadata is built from an empty map. If that throws, a minimal
                    // image-item class tag is used instead.
                    metadata = DidlUtil.buildMetadataXmlFromMap(new HashMap<String, String>());
                } catch (Exception e) {
                    e.printStackTrace();
                    metadata = "<upnp:class>object.item.imageItem</upnp:class>";
                }
                metaDatas.add(metadata);
                imageInfo = new ImageDescriptionInfo(0, urls, metaDatas);
                imageInfo.setIsLocal(false);
            }
            // Resets the index each time, so the viewer always opens on the single avatar image.
            imageInfo.setPosition(0);
            castHelper.showImage(imageInfo, "Find");
        }
    }


    private void loadInitial() {
        refresh();
    }

    public void refresh() {
        loadPersonalInfo();
        loadDynamics(true);
    }

    /**
     * Changes the locally held fans count by one without fetching it again. A decrement clamps at
     * zero, so 0 minus 1 is shown as 0.
     */
    private void updateFansCount(boolean isFancConcerned) {
        if (personalInfo != null) {
            if (isFancConcerned) {
                personalInfo.fansNum++;
            } else {
                personalInfo.fansNum--;
                if (personalInfo.fansNum < 0) {
                    personalInfo.fansNum = 0;
                }
            }
            fansCountText.setText(String.valueOf(personalInfo.fansNum));
        }
    }

    /**
     * mutate() gives this view its own drawable, so changing the color does not recolor other
     * views that share the background. A null or non-gradient background throws, and the exception
     * is only logged.
     */
    protected void setBackgroundTint(View view, int color) {
        try {
            GradientDrawable drawable = (GradientDrawable) view.getBackground().mutate();
            drawable.setColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null bean is stored as personalInfo and leaves every header view unchanged.
     */
    private void showPersonalInfo(PersonalInfoBean personalInfo) {
        this.personalInfo = personalInfo;
        if (this.personalInfo != null) {
            headerView.setVisibility(View.VISIBLE);
            // The follow button is hidden on the current user's own page.
            if (UserManager.getInstance().isCurrentUser(uid)) {
                focusOtherText.setVisibility(View.GONE);
            } else {
                focusOtherText.setVisibility(View.VISIBLE);
                ViewUtil.updateFocusButton(focusOtherText, personalInfo.isFocusedOther());
            }
            nameText.setText(personalInfo.nickName);
            // 处理性别
            if (TextUtils.isEmpty(personalInfo.gender)) {
                sexText.setVisibility(View.GONE);
            } else if (StringUtils.normalizeGender(personalInfo.gender).equals("女")) {
                sexText.setVisibility(View.VISIBLE);
                sexText.setText("女");
                setBackgroundTint(sexText, Color.parseColor("#f54b3f"));
            } else {
                sexText.setVisibility(View.VISIBLE);
                sexText.setText("男");
                setBackgroundTint(sexText, Color.parseColor("#098aff"));
            }
            // 基础数据
            ViewUtil.loadDefaultAvatar(avatarImage, personalInfo.headUrl);
            if (TextUtils.isEmpty(personalInfo.birthday)) {
                starsText.setVisibility(View.GONE);
            } else {
                // The sign label is hidden both when there is no birthday and when no sign can be
                // derived from it.
                String constellation = StringUtils.getConstellation(getContext(), personalInfo.birthday);
                if (TextUtils.isEmpty(constellation)) {
                    starsText.setVisibility(View.GONE);
                } else {
                    starsText.setVisibility(View.VISIBLE);
                    starsText.setText(constellation);
                    setBackgroundTint(starsText, Color.parseColor("#7109ff"));
                }
            }
            fansCountText.setText(String.valueOf(personalInfo.fansNum));
            focusedCountText.setText(String.valueOf(personalInfo.concernsNum));
            praisedCountText.setText(String.valueOf(personalInfo.likesNum));
        }
    }

    /**
     * Hook run before each profile request.
     */
    protected void onBeforeLoad() {
    }

    /**
     * Hook called from the profile request's onFinish callback, right after the refresh spinner is
     * stopped.
     */
    protected void onInfoLoadFailed() {

    }

    /**
     * Whether the title bar currently shows the title text. It starts false and only the scroll
     * listener changes it.
     */
    private boolean titleVisible = false;

    public void loadPersonalInfo() {
        onBeforeLoad();
        userInfoRequest.setData(uid);
        HttpFacade.postAsync(userInfoRequest, new MessageHttpCallback() {
            @Override
            public void onSuccess(BaseHttpResultBean resultBean) {
                onPersonalInfoLoaded((PersonalInfoBean) resultBean);
            }

            @Override
            public void onFinish() {
                refreshLayout.setRefreshing(false);
                onInfoLoadFailed();
            }

            public void onPersonalInfoLoaded(PersonalInfoBean resultBean) {
                showPersonalInfo(resultBean);
            }
        });
    }


    protected abstract void setupContent();

    protected abstract String getTitleText();

    /**
     * Cursor for the next page: the recordId of the last loaded item. It is "0" when nothing is
     * loaded or that id is null, and a refresh always sends "0".
     */
    private String getLastRecordId() {
        String recordId = "0";
        if (adapter != null && adapter.getDataCount() != 0) {
            recordId = adapter.getData().get(adapter.getDataCount() - 1).recordId;
            if (recordId == null) {
                recordId = "0";
            }
        }
        return recordId;
    }

    /**
     * The empty layout sits inside the header, below the profile details. With a network
     * connection it shows the no-posts message; without one it shows the network error message.
     */
    private void updateEmptyView() {
        if (adapter == null || adapter.getDataCount() <= 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            if (NetUtil.isNetworkAvailable(App.getApplication())) {    //用来区分是“提示网络出错”还是“显示没有动态”，当
                // 没有网络时，
                // 显示“网络出错”
                emptyImage.setImageResource(R.drawable.ic_no_dynamics);
                emptyText.setText(App.getApplication().getString(R.string.no_dynamics));
            } else {
                emptyImage.setImageResource(R.drawable.img_network_loading_failed);
                emptyText.setText(R.string.network_error_loading);
            }
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A call made while another request is loading is dropped rather than queued, so a refresh
     * started during a load-more does nothing.
     */
    protected void loadDynamics(final boolean isRefresh) {
        if (!isLoading) {
            isLoading = true;
            if (dynamicsRequest == null) {
                dynamicsRequest = new HttpGetUserDynamics();
            }
            dynamicsRequest.setData(uid, isRefresh ? "0" : getLastRecordId());
            HttpFacade.postAsync(dynamicsRequest, new HttpCallback() {
                @Override
                public void onSuccess(BaseHttpResultBean resultBean) {
                    onDynamicsLoaded((DynamicListBean) resultBean);
                }

                @Override
                public void onFailure(int i, @Nullable IOException e, String s) {
                    // On failure the adapter shows its load-more error, and the empty view is
                    // rechecked against the items already in the list.
                    adapter.loadMoreFailure();
                    updateEmptyView();
                }

                @Override
                public void onFinish() {
                    isLoading = false;
                    refreshLayout.setRefreshing(false);
                }

                public void onDynamicsLoaded(DynamicListBean dynamicListBean) {
                    // An empty page marks loading complete. On refresh it also clears the
                    // existing items.
                    if (dynamicListBean.recordList != null && !dynamicListBean.recordList.isEmpty()) {
                        adapter.loadMoreSuccess();
                        if (isRefresh) {
                            dynamicList.clear();
                        }
                        dynamicList.addAll(dynamicListBean.recordList);
                        adapter.notifyDataSetChanged();
                    } else {
                        if (isRefresh) {
                            dynamicList.clear();
                            adapter.notifyDataSetChanged();
                        }
                        adapter.loadMoreComplete();
                    }
                    updateEmptyView();
                }
            });
        }
    }

    /**
     * The requester is created on first use and shared with unfollowUser. The button and the count
     * change only when the request succeeds.
     */
    private void followUser() {
        if (followController == null) {
            followController = new FocusRequester();
        }
        isFocusRequesting = true;
        followController.addFocus(uid, new MessageHttpCallback<BaseHttpResultBean>() {
            @Override
            public void onSuccess(BaseHttpResultBean resultBean) {
                setFocusState(true);
                updateFansCount(true);
            }

            @Override
            public void onFinish() {
                isFocusRequesting = false;
            }
        });
    }

    private void unfollowUser() {
        if (followController == null) {
            followController = new FocusRequester();
        }
        isFocusRequesting = true;
        followController.cancelFocus(uid, new MessageHttpCallback<BaseHttpResultBean>() {
            @Override
            public void onSuccess(BaseHttpResultBean resultBean) {
                setFocusState(false);
                updateFansCount(false);
            }

            @Override
            public void onFinish() {
                isFocusRequesting = false;
            }
        });
    }

    /**
     * Reached only from the success callbacks of requests that start while personalInfo is
     * non-null. The new state is posted with uid attached.
     */
    private void setFocusState(boolean isFocused) {
        personalInfo.setIsFocused(isFocused);
        ViewUtil.updateFocusButton(focusOtherText, isFocused);
        org.greenrobot.eventbus.EventBus.getDefault().post(new EventMessage.FlagMessageEvent(isFocused, uid));
    }
}
