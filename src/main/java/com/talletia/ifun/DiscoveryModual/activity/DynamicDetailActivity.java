/*
 * Shows one post with a header (author, text, pictures, like avatars, counts) above a paged
 * comment list, and lets the user like it, comment, reply, follow the author, share, report or
 * delete. A caller either passes a full post bean, which is bound at once, or only a record id,
 * which is first fetched from the server and then bound by the same bindDynamicData path. Every
 * view and request reads and writes the single `dynamic` object, while the list callbacks store
 * which comment was picked in replyMode, selectedTopComment and selectedSubComment for the input
 * dialog and comment menu to read later. Each change that succeeds on the server sets dataChanged,
 * and on back the page then returns the edited post, its first three comments and an isDeleted
 * flag to the caller. It registers on the default EventBus from onCreate to onDestroy to keep
 * follow state in step and to reload follow and like state after a login.
 */
package com.talletia.ifun.DiscoveryModual.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.Player.PlayerLauncher;
import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpCallback;
import com.talletia.http.HttpFacade;
import com.talletia.http.MessageHttpCallback;
import com.talletia.ifun.DiscoveryModual.api.DiscoveryApi;
import com.talletia.ifun.DiscoveryModual.api.DiscoveryApiImpl;
import com.talletia.ifun.DiscoveryModual.api.FocusApi;
import com.talletia.ifun.DiscoveryModual.api.FocusRequester;
import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.DiscoveryModual.adapter.CommentListAdapter;
import com.talletia.ifun.DiscoveryModual.adapter.ILoadMoreView;
import com.talletia.ifun.DiscoveryModual.adapter.PraiseAvatarAdapter;
import com.talletia.ifun.DiscoveryModual.view.PictureGridView;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.BaseUiActivity;
import com.talletia.ifun.activity.OthersPersonalPageActivity;
import com.talletia.ifun.activity.newlogin.LoginNewActivity;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.DateUtils;
import com.talletia.ifun.bean.AddCommentResultBean;
import com.talletia.ifun.bean.CommentListResultBean;
import com.talletia.ifun.bean.DynamicIsConcernAndLikeBean;
import com.talletia.ifun.bean.DynamicListBean;
import com.talletia.ifun.bean.PraiseListResultBean;
import com.talletia.ifun.bean.UnPublishDynamicBean;
import com.talletia.ifun.bean.UserInfoEntity;
import com.talletia.ifun.bean.httpobjs.HttpGetDynamicDetail;
import com.talletia.ifun.bean.httpobjs.HttpIsConcernAndLike;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.view.BottomListDialog;
import com.talletia.ifun.view.CenterEditDialog;
import com.talletia.ifun.view.CommentOperationDialog;
import com.talletia.ifun.view.CommonTitleView;
import com.talletia.ifun.view.DetailItemHead;
import com.talletia.ifun.view.IOSDialog;
import com.talletia.ifun.view.ImageLinearLayout;
import com.talletia.ifun.view.InputDialog;
import com.talletia.ifun.view.ReportTypeDialog;
import com.talletia.ifun.view.ShareDialog;
import com.talletia.ifun.view.anim.LikeAnimDialog;
import com.talletia.util.AnalyticsUtils;
import com.talletia.util.DidlUtil;
import com.talletia.util.ImageDescriptionInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 发现模块：动态详情页面<p/>
 * 如果只有recordId，请用launchByRecordId(...)方法
 */
public class DynamicDetailActivity extends BaseUiActivity implements View.OnClickListener
{
    private CommonTitleView titleView;
    private ImageView shareImage, praiseImage;
    private View commentLayout;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView, praiseRecyclerView;

    private View headerView;
    private CommentListAdapter commentAdapter;
    private PraiseAvatarAdapter praiseAdapter;

    /**
     * The post shown on this page; it is replaced when a detail fetch completes, and all handlers
     * read it at click time rather than holding their own copy.
     */
    private DynamicListBean.DynamicBean dynamic;

    private DetailItemHead detailItemHead;
    private PictureGridView pictureGrid;
    private TextView praiseNumText, commentNumText;
    private ImageView privateFlagImage;

    private ShareDialog shareDialog;
    private CommentOperationDialog commentOperationDialog;
    /**
     * Null whenever no input dialog is alive; showInputDialog creates one on demand, and the
     * dismiss and emoji handlers reset or replace it.
     */
    private InputDialog.DialogController inputDialog;

    private IOSDialog deleteDialog;
    private CenterEditDialog editDialog;
    private ReportTypeDialog reportDialog;

    private LikeAnimDialog likeAnimDialog;

    /*----------------评论回复相关-----------------*/
    private CommentListResultBean.CommentTopLevelItem selectedTopComment;        // 选中的评论
    private CommentListResultBean.CommentItem selectedSubComment;                // 选中的回复
    private boolean replyMode = false;                                           // true回复，false评论
    /*----------------评论回复相关-----------------*/
    DiscoveryApi dynamicApi = new DiscoveryApiImpl();
    /**
     * Set only after the server confirms deletion; it is returned to the caller together with the
     * post.
     */
    private boolean isDeleted = false;

    /**
     * An isLike value above this means the current user has liked the post; toggleLike writes 1 or
     * 0 into isLike.
     */
    private static final int UNDEFINED_INT = 0;
    /**
     * Paging cursor: "0" asks for the first page, and any other value is the commentId of the last
     * comment loaded so far.
     */
    private String lastCommentId = "0";                                          // 获取评论列表的参数
    private boolean dataChanged = false;                                         // 动态数据是否改变（点赞评论等），在返回时需要保存修改

    private boolean likeRequesting = false;                                      // 标记当前是否有发送点/取消赞请求未完成
    private boolean commentRequesting = false;                                   // 标记当前是否有加载评论列表请求未完成
    private boolean focusRequesting = false;                                     // 标记当前是否有发送关注/取关请求未完成
    /**
     * Created on the first follow or unfollow request and reused after that.
     */
    private FocusApi focusApi;

    @Override
    protected String getPageName() {
        return "动态详情页面";
    }

    /**
     * 如果从Fragment跳转，可以使用此方法启动实例
     */
    public static void launchFromFragment(Fragment fragment, DynamicListBean.DynamicBean dynamicBean, int requestCode)
    {
        // A null fragment does nothing. A post without a recordId is treated as still being
        // published, so it gets a toast instead of opening the page. A null bean passes this check
        // and is put into the intent as-is.
        if (fragment != null)
        {
            if (dynamicBean != null && TextUtils.isEmpty(dynamicBean.recordId))
            {
                ToastDialogs.showErrorToast(App.getApplication(), "该动态正在发布中", 0);
            }
            else
            {
                Intent intent = new Intent(fragment.getContext(), DynamicDetailActivity.class);
                intent.putExtra("data", dynamicBean);
                fragment.startActivityForResult(intent, requestCode);
            }
        }
    }

    /**
     * Same rules as launchFromFragment, but the result comes back to the given activity's
     * onActivityResult.
     */
    public static void launchFromActivity(Activity activity, DynamicListBean.DynamicBean dynamicBean, int requestCode)
    {
        if (activity != null)
        {
            if (dynamicBean != null && TextUtils.isEmpty(dynamicBean.recordId))
            {
                ToastDialogs.showErrorToast(App.getApplication(), "该动态正在发布中", 0);
            }
            else
            {
                Intent intent = new Intent(activity, DynamicDetailActivity.class);
                intent.putExtra("data", dynamicBean);
                activity.startActivityForResult(intent, requestCode);
            }
        }
    }

    /**
     * 如果只有recordId，可以使用此方法
     */
    public static void launchByRecordId(Context context, String recordId)
    {
        // Starts the page without asking for a result, so the caller never receives the edited
        // post that onBackPressed sets.
        if (context != null)
        {
            Intent intent = new Intent(context, DynamicDetailActivity.class);
            intent.putExtra("recordId", recordId);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Bumps a shared analytics counter each time the page is created.
        ++AnalyticsUtils.apiCallCounter.spareCount;
        // Registered before anything is bound so follow and login events that arrive while the
        // detail is loading still reach this page; onDestroy unregisters.
        EventBus.getDefault().register(this);

        setContentView(R.layout.activity_dynamic_detail);
        dynamic = (DynamicListBean.DynamicBean) getIntent().getSerializableExtra("data");
        String recordId = getIntent().getStringExtra("recordId");

        // Must run before binding, because it inflates the header view and finds the widgets that
        // bindDynamicData fills in.
        initTitleAndList();

        // Without a bean in the intent, a placeholder bean holding only the record id is used so
        // that later code can read dynamic.recordId, and the real data replaces it when loadDetail
        // returns.
        if (dynamic == null)
        {
            dynamic = new DynamicListBean.DynamicBean();
            dynamic.recordId = recordId;

            loadDetail(dynamic.recordId);
        }
        else
        {
            bindDynamicData();
        }
    }

    /**
     * 根据动态id加载动态详情
     */
    private void loadDetail(String recordId)
    {
        // With an empty id no request is sent and no loading indicator is shown, so the page stays
        // with the placeholder bean.
        if (!TextUtils.isEmpty(recordId))
        {
            HttpGetDynamicDetail httpGetDynamicDetail = new HttpGetDynamicDetail();
            httpGetDynamicDetail.setData(recordId);
            showDefaultLoading();
            HttpFacade.postAsync(httpGetDynamicDetail, new MessageHttpCallback()
            {
                @Override
                public void onSuccess(BaseHttpResultBean baseHttpResultBean)
                {
                    // The response is cast to the post type; if it is null, bindDynamicData shows
                    // the deleted-or-missing toast and closes the page.
                    onDetailLoaded((DynamicListBean.DynamicBean) baseHttpResultBean);
                }

                public void onDetailLoaded(DynamicListBean.DynamicBean dynamicBean)
                {
                    dynamic = dynamicBean;
                    bindDynamicData();
                }

                @Override
                public void onFinish()
                {
                    super.onFinish();
                    // Runs after success or failure, so the loading indicator shown above is
                    // always dismissed.
                    dismissLoadingDialog();
                }
            });
        }
    }

    @Override
    public void onBackPressed()
    {
        // Only when something was changed here does the caller get RESULT_OK with the post;
        // otherwise no result is set and the caller sees the default cancelled result.
        if (dataChanged)
        {
            // Copies the adapters' current lists back into the post before it is sent back, so the
            // caller's list item shows the likes and comments as they are now.
            syncDataFromAdapters();
            Intent intent = new Intent();
            intent.putExtra("data", dynamic);
            intent.putExtra("isDeleted", isDeleted);
            setResult(RESULT_OK, intent);
        }
        finishIfNotFinishing();
    }

    private void syncDataFromAdapters()
    {
        if (praiseAdapter != null)
        {
            // The praise adapter holds at most four avatars plus local additions, so likeInfoList
            // becomes that short list, not the full list of likers.
            dynamic.likeInfoList = praiseAdapter.getData();
        }
        if (commentAdapter != null)
        {
            final List<CommentListResultBean.CommentTopLevelItem> data = commentAdapter.getData();
            if (dynamic.commentList == null)
            {
                dynamic.commentList = new ArrayList<>();
            }
            dynamic.commentList.clear();
            // Keeps at most the first three top-level comments; for example, five loaded comments
            // give a list of three, and two give two.
            for (int i = 0, size = data.size(); i < 3 && size > i; ++i)
            {
                dynamic.commentList.add(data.get(i));
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregistering comes before releasing dialogs so no event handler can touch views after
        // teardown starts.
        EventBus.getDefault().unregister(this);
        releaseDialogs();
    }

    private void releaseDialogs()
    {
        CommonUtils.dismissDialog(shareDialog);
        CommonUtils.dismissDialog(commentOperationDialog);
        CommonUtils.dismissDialog(deleteDialog);
        CommonUtils.dismissDialog(reportDialog);
        CommonUtils.dismissDialog(editDialog);
        // The input dialog is cleared as well as dismissed, so showInputDialog builds a fresh one
        // next time.
        if (inputDialog != null)
        {
            CommonUtils.dismissDialog(inputDialog.getDialog());
            inputDialog = null;
        }
    }

    private void initTitleAndList()
    {
        titleView = (CommonTitleView) findView(R.id.activity_dynamic_detail_title_view);
        titleView.setOnLeftClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The title's back button uses the same path as the system back key, so the result
                // is returned either way.
                onBackPressed();
            }
        });

        shareImage = (ImageView) findView(R.id.activity_dynamic_detail_share_image);
        shareImage.setOnClickListener(this);

        commentLayout = findView(R.id.activity_dynamic_detail_comment_layout);
        commentLayout.setOnClickListener(this);

        refreshLayout = (SwipeRefreshLayout) findView(R.id.activity_dynamic_detail_SwipeRefreshLayout);
        // Pull-to-refresh reloads the avatar strip and restarts the comment list from the first
        // page; loadComments ends the refresh spinner in its onFinish.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                loadPraiseList();
                loadComments(true, dynamic.recordId);
            }
        });

        recyclerView = (RecyclerView) findView(R.id.activity_dynamic_detail_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        initHeaderView();
    }

    private void initHeaderView()
    {
        // Inflated without a parent because the comment adapter adds it as a list header later, in
        // initCommentAdapter.
        headerView = LayoutInflater.from(this).inflate(R.layout.dynamic_detail_header_view, null);
        detailItemHead = (DetailItemHead) headerView.findViewById(R.id.dynamic_detail_header_detail_item_head);

        pictureGrid = (PictureGridView) headerView.findViewById(R.id.dynamic_detail_header_pic_gridview);
        // Allows the post's text in the picture grid to be selected and copied.
        pictureGrid.setTextIsSelectable(true);

        praiseImage = (ImageView) headerView.findViewById(R.id.dynamic_detail_header_praise_image);
        praiseImage.setOnClickListener(this);

        commentNumText = (TextView) headerView.findViewById(R.id.dynamic_detail_header_comment_num_tv);
        praiseNumText = (TextView) headerView.findViewById(R.id.dynamic_detail_header_praise_num_tv);
        praiseNumText.setOnClickListener(this);

        // 点赞区域
        praiseRecyclerView = (RecyclerView) headerView.findViewById(R.id.dynamic_detail_header_praise_recyclerView);
        praiseRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // 拦截子item的OnTouch事件，用来识别点击事件
        praiseRecyclerView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Only the finger-up action opens the full praise list. Returning true consumes
                // every touch that reaches this listener, so the strip works as one tap target
                // rather than a scrollable list.
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    openPraiseList();
                }
                return true;
            }
        });

        privateFlagImage = (ImageView) headerView.findViewById(R.id.dynamic_detail_header_private_flag_iv);
    }

    private void openPraiseList()
    {
        // Opens the full list of users who liked this post, keyed by its record id.
        PraiseListActivity.start(this, dynamic.recordId);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.activity_dynamic_detail_share_image:
                showShareDialog();
                break;
            // 发布评论
            case R.id.activity_dynamic_detail_comment_layout:
                // Without login this opens the login page and does nothing else. Setting replyMode
                // to false makes the send handler post a top-level comment.
                if (checkLoggedIn(true))
                {
                    replyMode = false;
                    showInputDialog(getResources().getString(R.string.dynamic_detail_edittext_hint));
                }
                break;
            case R.id.dynamic_detail_header_praise_num_tv:
                openPraiseList();
                break;
            // 点赞
            case R.id.dynamic_detail_header_praise_image:
                // Sends a real request; toggleLike ignores the tap while an earlier like or unlike
                // request is still running.
                if (checkLoggedIn(true))
                {
                    toggleLike(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Both are built on the first preview and then reused, so later previews only change the start
     * position.
     */
    PlayerLauncher player;
    ImageDescriptionInfo imageDescription;

    private void previewPicture(int clickedPosition)
    {
        // The picture list and descriptions are built only once, so later changes to picUrlList
        // are not picked up by the preview.
        if (imageDescription == null)
        {
            // For example, a value of "a;b;c" gives three URLs; a click on position 3 or higher
            // returns before anything is cached, so a later click can still build the preview.
            final List<String> splitPics = CommonUtils.splitNonEmpty(";", dynamic.picUrlList);
            if (clickedPosition >= splitPics.size())
            {
                return;
            }

            player = new PlayerLauncher(this);
            List<String> picDesc = new ArrayList<>();
            // One metadata entry is added per picture, so the description list lines up with the
            // URL list by index; if building it throws, a fixed image-item class string is used
            // for that picture instead.
            for (String s : splitPics)
            {
                try
                {
                    picDesc.add(DidlUtil.buildMetadataXmlFromMap(new HashMap<String, String>()));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    picDesc.add("<upnp:class>object.item.imageItem</upnp:class>");
                }
            }
            imageDescription = new ImageDescriptionInfo(clickedPosition, splitPics, picDesc);
            imageDescription.setIsLocal(false);
        }

        // The position is set again here because the cached info still holds the position from the
        // first build.
        imageDescription.setPosition(clickedPosition);
        player.showImage(imageDescription, "Find");
    }

    /**
     * 加载到动态对象数据之后，绑定到界面上
     */
    private void bindDynamicData()
    {
        // A null post happens when the detail request returned null; the page shows a toast and
        // closes.
        if (dynamic == null)
        {
            ToastDialogs.showCustomToast(App.getApplication(), "该条动态已被删除或者不存在！", 1);
            finishIfNotFinishing();
        }
        else
        {
            // The comment adapter and the praise adapter are created anew on every bind, which
            // drops any comments or avatars shown before.
            initCommentAdapter();

            // The private marker shows only when the post's visibility equals the PRIVATE
            // visibility value.
            if (dynamic.disclosureScope == UnPublishDynamicBean.DynamicVisibility.PRIVATE.getVisibility())
            {
                privateFlagImage.setVisibility(View.VISIBLE);
            }
            else
            {
                privateFlagImage.setVisibility(View.GONE);
            }

            detailItemHead.setAddress(dynamic.location);
            detailItemHead.setCircleHeadIcon(dynamic.headUrl);
            detailItemHead.setNickName(dynamic.nickName);
            detailItemHead.setTime(dynamic.time);

            detailItemHead.setOnHeadAndNameClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        OthersPersonalPageActivity.launch(DynamicDetailActivity.this, dynamic.uid);
                    }
                });
            detailItemHead.setOnFocusClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Login is checked first; the current follow state then decides whether
                        // this tap follows or unfollows the author.
                        if (checkLoggedIn(true))
                        {
                            if (dynamic.isFocusedOther())
                            {
                                unfollowUser();
                            }
                            else
                            {
                                followUser();
                            }
                        }
                    }
                });
            detailItemHead.setFocusedState(dynamic.isFocusedOther());
            pictureGrid.setDesc(dynamic.content);
            pictureGrid.setPictures(dynamic.picUrlList);
            pictureGrid.setOnItemClickListener(
                new ImageLinearLayout.ItemClickListener()
                {
                    @Override
                    public void onItemClick(ImageView iconImage, int position)
                    {
                        previewPicture(position);
                    }
                });
            setPraiseCount(dynamic.likeNum);
            setCommentCount(dynamic.commentsNum);

            // Created empty; loadPraiseList fills it with at most four avatars.
            praiseAdapter = new PraiseAvatarAdapter(null);
            praiseAdapter.setOnItemClickListener2(
                new BaseRecyclerViewAdapter.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(BaseRecyclerViewAdapter adapter, View view, int position)
                    {
                        PraiseListActivity.start(DynamicDetailActivity.this, dynamic.recordId);
                    }
                }
            );
            praiseRecyclerView.setAdapter(praiseAdapter);

            // Any isLike above zero shows the liked icon.
            if (dynamic.isLike > UNDEFINED_INT)
            {
                setLikeIcon(true);
            }
            else
            {
                setLikeIcon(false);
            }

            // Both lists are requested after the header is filled, and they run independently of
            // each other.
            loadComments(true, dynamic.recordId);
            loadPraiseList();
        }
    }

    /**
     * 初始化评论adapter，并设置listener
     */
    private void initCommentAdapter()
    {
        commentAdapter = new CommentListAdapter(null);
        // The header must be added before the adapter is attached, so the post header is the first
        // row and comments follow it.
        commentAdapter.addHeaderView(headerView);
        recyclerView.setAdapter(commentAdapter);
        commentAdapter.setLoadMoreViewResId(R.layout.common_load_more_layout);
        // Called by the adapter when the user scrolls to its load-more row; it continues from
        // lastCommentId.
        commentAdapter.setOnLoadMoreListener(new ILoadMoreView.LoadMoreCallback()
        {
            @Override
            public void onLoadMore()
            {
                loadComments(false, dynamic.recordId);
            }
        });
        commentAdapter.setOnReplyListener(new CommentListAdapter.CommentReplyListener()
        {
            @Override
            public void onReplyClick(CommentListResultBean.CommentTopLevelItem topLevelItem, CommentListResultBean.CommentItem commentItem, int commentItemIndex)
            {
                if (checkLoggedIn(true))
                {
                    replyMode = true;
                    selectedTopComment = topLevelItem;
                    selectedSubComment = commentItem;
                    showInputDialog("回复" + commentItem.nickName);
                }
            }

            @Override
            public void onReplyLongClick(CommentListResultBean.CommentTopLevelItem topLevelItem, CommentListResultBean.CommentItem commentItem, int commentItemIndex)
            {
                replyMode = true;
                selectedTopComment = topLevelItem;
                selectedSubComment = commentItem;
                if (topLevelItem.subCommentList != null && topLevelItem.subCommentList.size() > commentItemIndex)
                {
                    showCommentMenu(topLevelItem.subCommentList.get(commentItemIndex));
                }
            }
        });
        commentAdapter.setOnMenuListener(new CommentListAdapter.CommentMenuListener()
        {
            @Override
            public void onMenuImageClick(CommentListResultBean.CommentTopLevelItem topLevelItem, int topLevelItemIndex)
            {
                replyMode = false;
                selectedTopComment = topLevelItem;
                selectedSubComment = null;
                showCommentMenu(topLevelItem);
            }

            @Override
            public void onAvatarNameClick(CommentListResultBean.CommentTopLevelItem topLevelItem, int topLevelItemIndex)
            {
                OthersPersonalPageActivity.launch(DynamicDetailActivity.this, topLevelItem.uid);
            }

            @Override
            public void onContentClick(CommentListResultBean.CommentTopLevelItem topLevelItem, int topLevelItemIndex)
            {
                if (checkLoggedIn(true))
                {
                    replyMode = true;
                    selectedTopComment = topLevelItem;
                    selectedSubComment = null;
                    showInputDialog("回复" + topLevelItem.nickName);
                }
            }

            @Override
            public void onContentLongClick(CommentListResultBean.CommentTopLevelItem topLevelItem, int topLevelItemIndex)
            {
                replyMode = false;
                selectedTopComment = topLevelItem;
                selectedSubComment = null;
                showCommentMenu(topLevelItem);
            }
        });
    }

    private void setPraiseCount(int likeNum)
    {
        // For example, 12 gives "共12赞"; the fixed Chinese locale keeps the digits in ASCII form.
        praiseNumText.setText(String.format(Locale.CHINA, "共%d赞", likeNum));
    }

    private void setCommentCount(int commentNum)
    {
        // Zero or a negative count hides the label, but the text is still updated, so it is
        // current when the label shows again.
        if (commentNum <= 0)
        {
            commentNumText.setVisibility(View.GONE);
        }
        else
        {
            commentNumText.setVisibility(View.VISIBLE);
        }
        commentNumText.setText(String.format(Locale.CHINA, "共%d条评论", commentNum));
    }

    /**
     * 评论数+1或-1，并改变UI
     */
    private void changeCommentCount(boolean increase)
    {
        if (increase)
        {
            ++dynamic.commentsNum;
        }
        else
        {
            --dynamic.commentsNum;
        }
        setCommentCount(dynamic.commentsNum);
    }

    /**
     * 点赞数+1或-1，并改变UI
     */
    private void changeLikeCount(boolean increase)
    {
        if (increase)
        {
            ++dynamic.likeNum;
        }
        else
        {
            --dynamic.likeNum;
        }
        setPraiseCount(dynamic.likeNum);
    }

    /**
     * 检查用户是否已经登陆
     *
     * @param gotoLogin 未登陆时跳转到登陆页面
     *
     * @return 已登陆返回true，否则返回false
     */
    private boolean checkLoggedIn(boolean gotoLogin)
    {
        if (UserManager.getInstance().isLoggedIn())
        {
            return true;
        }
        else
        {
            if (gotoLogin)
            {
                startActivity(new Intent(this, LoginNewActivity.class));
            }
            return false;
        }
    }

    /**
     * 弹出评论操作对话框（包括举报和删除两个选项，以及复制和取消选项）
     */
    private void showCommentMenu(CommentListResultBean.CommentItem commentItem)
    {
        if (commentItem != null)
        {
            // 第一次点击时CommentOperationDialog未实例化
            if (commentOperationDialog == null)
            {
                // Created once and reused, so the listeners below always read the current
                // selection fields rather than values captured at creation.
                commentOperationDialog = new CommentOperationDialog(this);
                commentOperationDialog.setCanceledOnTouchOutside(true);
                commentOperationDialog.setOnOperationItemCLickListener(
                    new CommentOperationDialog.OperationItemClickListener()
                    {
                        @Override
                        public void onReport()
                        {
                            if (checkLoggedIn(true))
                            {
                                // In reply mode the report targets the selected reply's id,
                                // otherwise the selected top comment's id.
                                if (replyMode)
                                {
                                    showReportDialog(ReportTypeDialog.ReportType.COMMENT, selectedSubComment.commentId);
                                }
                                else
                                {
                                    showReportDialog(ReportTypeDialog.ReportType.COMMENT, selectedTopComment.commentId);
                                }
                                commentOperationDialog.dismiss();
                            }
                        }

                        @Override
                        public void onDelete()
                        {
                            if (checkLoggedIn(true))
                            {
                                // The menu closes before the request is sent. For a reply, the top
                                // comment is passed as well so the adapter can remove the reply
                                // from that thread.
                                commentOperationDialog.dismiss();
                                if (replyMode)
                                {
                                    deleteComment(true, selectedSubComment.commentId, selectedTopComment, selectedSubComment);
                                }
                                else
                                {
                                    deleteComment(false, selectedTopComment.commentId, selectedTopComment, selectedSubComment);
                                }
                            }
                        }

                        @Override
                        public void onCopy()
                        {
                            if (replyMode)
                            {
                                CommonUtils.copyToClipboard(App.getApplication(), selectedSubComment.content);
                            }
                            else
                            {
                                CommonUtils.copyToClipboard(App.getApplication(), selectedTopComment.content);
                            }
                            ToastDialogs.showErrorToast(DynamicDetailActivity.this, "已复制到粘贴板", 0);
                            commentOperationDialog.dismiss();
                        }

                        @Override
                        public void onCancel()
                        {
                            commentOperationDialog.dismiss();
                        }
                    }
                );
            }
            // The user's own comment offers delete and hides report; anyone else's comment offers
            // report only.
            if (isOwnComment(commentItem))
            {
                commentOperationDialog.setDelVisibility(true);
                commentOperationDialog.setReportVisibility(false);
            }
            else
            {
                commentOperationDialog.setDelVisibility(false);
                commentOperationDialog.setReportVisibility(true);
            }
            commentOperationDialog.show();
        }
    }

    /**
     * 是否是自己的评论
     */
    private boolean isOwnComment(CommentListResultBean.CommentItem commentItem)
    {
        if (commentItem == null)
        {
            return false;
        }
        else
        {
            // Ownership is decided by comparing the comment's uid with the signed-in user.
            return UserManager.getInstance().isCurrentUser(commentItem.uid);
        }
    }

    /**
     * 显示输入举报编辑对话框
     */
    private void showReportEditDialog()
    {
        // Built once and reused; the hint is set again on each show.
        if (editDialog == null)
        {
            editDialog = new CenterEditDialog.Builder(DynamicDetailActivity.this)
                .negativeButton(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        editDialog.dismiss();
                    }
                })
                .positiveButton(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The typed text is read after dismissing; submitReport then sends the
                        // report for the target stored in reportDialog.
                        editDialog.dismiss();
                        submitReport(editDialog.getEditContent());
                    }
                })
                .title("举报")
                .create();
        }
        editDialog.setContentHint("请输入举报内容");
        editDialog.show();
    }

    private void showReportDialog(ReportTypeDialog.ReportType reportType, Object what)
    {
        // Built once; the target of each report is stored in the dialog through setWhat and read
        // back in submitReport.
        if (reportDialog == null)
        {
            reportDialog = new ReportTypeDialog(this);
            reportDialog.setOnItemClickListener(new BottomListDialog.ItemClickListener()
            {
                @Override
                public void onItemClick(String itemName, int itemPosition)
                {
                    reportDialog.dismiss();
                    // The item named "其他" (other) opens a free-text dialog; any other item submits
                    // a report straight away.
                    if ("其他".equals(itemName))
                    {
                        showReportEditDialog();
                    }
                    else
                    {
                        submitReport(itemName);
                    }
                }
            });
        }
        reportDialog.setWhat(reportType, what);
        reportDialog.show();
    }

    private void submitReport(String reportContent)
    {
        // Does nothing until a report dialog exists. The type and target stored in it decide which
        // report request is sent, and only String targets are sent.
        if (reportDialog != null)
        {
            ReportTypeDialog.ReportType type = reportDialog.getReportType();
            Object what = reportDialog.getWhat();
            if (type != null)
            {
                if (type == ReportTypeDialog.ReportType.COMMENT)
                {
                    if (what != null && what instanceof String)
                    {
                        reportComment((String) what);
                    }
                }
                else if (type == ReportTypeDialog.ReportType.DYNAMIC)
                {
                    if (what != null && what instanceof String)
                    {
                        reportDynamic((String) what);
                    }
                }
            }
        }
    }

    /**
     * 显示分享动态对话框
     */
    private void showShareDialog()
    {
        // Share content and the copy, report and delete handlers are set only once, when the
        // dialog is first created.
        if (shareDialog == null)
        {
            shareDialog = new ShareDialog(this);
            shareDialog.setShareContent(R.drawable.ic_share_app, getResources().getString(R.string.apk_download_url),
                                        getResources().getString(R.string.other_share_title), getResources().getString(R.string.other_share_text),
                                        getResources().getString(R.string.wx_share_title), getResources().getString(R.string.wx_share_title));
            shareDialog.setOnOtherClickListener(new ShareDialog.OtherClickListener()
            {
                @Override
                public void onCopyLinkClick()
                {
                    // Copies the app download link from resources, not a link to this post.
                    CommonUtils.copyToClipboard(App.getApplication(), getResources().getString(R.string.apk_download_url));
                    ToastDialogs.showErrorToast(App.getApplication(), "复制成功", 0);
                }

                @Override
                public void onReportClick()
                {
                    if (checkLoggedIn(true))
                    {
                        showReportDialog(ReportTypeDialog.ReportType.DYNAMIC, dynamic.recordId);
                    }
                }

                @Override
                public void onDeleteClick()
                {
                    if (checkLoggedIn(true))
                    {
                        showDeleteConfirm();
                    }
                }
            });
        }

        // 初始化删除或者举报选项
        if (UserManager.getInstance().isCurrentUser(dynamic.uid))
        {
            shareDialog.setOtherDisplay(ShareDialog.SHOW_TYPE.DEL);
        }
        else
        {
            shareDialog.setOtherDisplay(ShareDialog.SHOW_TYPE.REPORT);
        }

        shareDialog.show();
    }

    /**
     * 显示删除动态对话框
     */
    private void showDeleteConfirm()
    {
        // Built once; confirming closes the dialog and deletes the currently shown post.
        if (deleteDialog == null)
        {
            deleteDialog = new IOSDialog.Builder(this)
                .setTitle("提示")
                .setContent("是否删除该条动态！")
                .setPositiveButton("删除", new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        deleteDialog.dismiss();
                        deleteDynamic(dynamic.recordId);
                    }
                })
                .setNegativeButton("取消", new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        deleteDialog.dismiss();
                    }
                })
                .build();
        }
        deleteDialog.show();
    }

    /**
     * 加载点赞列表
     */
    private void loadPraiseList()
    {
        // Always asks for the first page ("0"); only its first few users are shown, and its total
        // count updates the label.
        dynamicApi.getPraiseList(dynamic.recordId, "0",
                                 new HttpCallback<PraiseListResultBean>()
                                 {
                                     @Override
                                     public void onSuccess(PraiseListResultBean data)
                                     {
                                         onPraiseListLoaded(data);
                                     }

                                     public void onPraiseListLoaded(PraiseListResultBean praiseListResultBean)
                                     {
                                         // 显示点赞列表
                                         if (praiseListResultBean.userList != null)
                                         {
                                             // At most four avatars are shown; for example, seven
                                             // returned users are cut to the first four, and three
                                             // are all kept.
                                             final int avatarCount = 4;
                                             if (praiseAdapter != null)
                                             {
                                                 // The adapter's list is cleared before refilling, so
                                                 // a refresh replaces the avatars instead of adding
                                                 // to them.
                                                 praiseAdapter.getData().clear();
                                                 if (praiseListResultBean.userList.size() <= avatarCount)
                                                 {
                                                     praiseAdapter.addItems(praiseListResultBean.userList);
                                                 }
                                                 else
                                                 {
                                                     praiseAdapter.addItems(praiseListResultBean.userList.subList(0, avatarCount));
                                                 }
                                             }

                                             if (dynamic != null)
                                             {
                                                 // When the server's total differs from the local
                                                 // likeNum, the result must be returned on back, so
                                                 // dataChanged is set.
                                                 if (dynamic.likeNum != praiseListResultBean.num)
                                                 {
                                                     dataChanged = true;
                                                 }
                                                 dynamic.likeNum = praiseListResultBean.num;
                                             }
                                             setPraiseCount(praiseListResultBean.num);
                                         }
                                     }

                                     // Failures are ignored, leaving the avatars and count as they
                                     // were.
                                     @Override
                                     public void onFailure(int errorCode, IOException e, String msg)
                                     {
                                     }
                                 });
    }

    /**
     * Mirrors a confirmed like or unlike without reloading. A like puts the current user's avatar
     * at the front; an unlike removes a newly built item with the user's details, so what is
     * removed depends on how the adapter matches items.
     */
    private void updateLocalPraiseList(boolean like)
    {
        if (praiseAdapter != null)
        {
            PraiseListResultBean.PraiseListItemBean item = new PraiseListResultBean.PraiseListItemBean();
            item.headUrl = UserManager.getInstance().getUserInfo().avatarUrl;
            item.nickName = UserManager.getInstance().getUserInfo().nickname;
            item.uid = UserManager.getInstance().getUserInfo().uid;
            if (like)
            {
                praiseAdapter.addItemAt(0, item);
            }
            else
            {
                praiseAdapter.removeItem(item);
            }
        }
    }

    /**
     * toggle点赞icon和数据，如果sendRequest==true，则把请求发送到服务器。While a like or unlike
     * request is still pending, a call with sendRequest==true changes nothing.
     */
    private void toggleLike(boolean sendRequest)
    {
        // The change is shown at once and rolled back in the request callback if the server fails.
        // With sendRequest false only the icon and flag are flipped locally.
        if (dynamic != null && !(sendRequest && likeRequesting))
        {
            // toggle点赞icon和数据
            if (dynamic.isLike > UNDEFINED_INT)
            {
                setLikeIcon(false);
                // Written before the request is sent, so a second tap while it runs would see the
                // new state; the likeRequesting guard above ignores such taps.
                dynamic.isLike = 0;

                // 把请求发送到服务器
                if (sendRequest)
                {
                    cancelLike();
                }
            }
            else
            {
                setLikeIcon(true);
                dynamic.isLike = 1;

                // 把请求发送到服务器
                if (sendRequest)
                {
                    sendLike();
                }
            }
        }
    }

    /**
     * 发送点赞到服务器
     */
    private void sendLike()
    {
        // The guard keeps at most one like or unlike request running at a time; onFinish clears it
        // after success or failure.
        if (!likeRequesting)
        {
            likeRequesting = true;
            dynamicApi.praiseDynamic(dynamic.recordId, dynamic.uid,
                                     new MessageHttpCallback<BaseHttpResultBean>()
                                     {
                                         @Override
                                         public void onSuccess(BaseHttpResultBean data)
                                         {
                                             // The count, avatar strip and animation change only
                                             // after the server confirms; the icon was already
                                             // switched by toggleLike.
                                             dataChanged = true;
                                             changeLikeCount(true);
                                             updateLocalPraiseList(true);
                                             showLikeAnimation();
                                         }

                                         @Override
                                         public void onFailure(int errorCode, IOException e, String msg)
                                         {
                                             // 失败回滚
                                             setLikeIcon(false);
                                             // Restores the unliked state that toggleLike
                                             // replaced; the count was not changed, so it needs no
                                             // rollback.
                                             dynamic.isLike = 0;
                                         }

                                         @Override
                                         public void onFinish()
                                         {
                                             super.onFinish();
                                             likeRequesting = false;
                                         }
                                     });
        }
    }

    /**
     * 发送取消点赞到服务器
     */
    private void cancelLike()
    {
        if (!likeRequesting)
        {
            likeRequesting = true;
            // Same request lifecycle as sendLike but in reverse: success lowers the count and
            // removes the avatar, and failure shows the liked icon again.
            dynamicApi.cancelPraiseDynamic(dynamic.recordId, new MessageHttpCallback<BaseHttpResultBean>()
            {
                @Override
                public void onSuccess(BaseHttpResultBean data)
                {
                    dataChanged = true;
                    changeLikeCount(false);
                    updateLocalPraiseList(false);
                }

                @Override
                public void onFailure(int errorCode, IOException e, String msg)
                {
                    // 失败回滚
                    setLikeIcon(true);
                    dynamic.isLike = 1;
                }

                @Override
                public void onFinish()
                {
                    super.onFinish();
                    likeRequesting = false;
                }
            });
        }
    }

    private void showLikeAnimation()
    {
        if (likeAnimDialog == null)
        {
            // Created on the first confirmed like and reused; it is shown anchored to the praise
            // icon.
            likeAnimDialog = new LikeAnimDialog(this);
            likeAnimDialog.setIcon(R.drawable.ic_fabulous_sel);
        }
        likeAnimDialog.show(praiseImage);
    }

    /**
     * 设置点赞图标
     *
     * @param isLike 是否被赞
     */
    private void setLikeIcon(boolean isLike)
    {
        if (isLike)
        {
            praiseImage.setImageResource(R.drawable.ic_fabulous_sel);
        }
        else
        {
            praiseImage.setImageResource(R.drawable.ic_fabulous_nor);
        }
    }

    private InputDialog.DialogController createInputDialog()
    {
        // The local variable shadows the field, so the send listener below always acts on its own
        // controller even after the field is replaced or cleared.
        InputDialog.DialogController inputDialog = InputDialog.createDialog(this);
        inputDialog.setOnSendClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                inputDialog.disDialog();
                // The text is read after the dialog is closed; empty input sends nothing.
                String content = inputDialog.getInputContent();
                if (!TextUtils.isEmpty(content))
                {
                    if (replyMode)
                    {
                        // With no selected reply, the answer goes to the top comment's author.
                        // With a selected reply, it goes to that reply's author, but still under
                        // the top comment's thread id.
                        if (selectedSubComment == null)
                        {
                            sendReply(content, dynamic.recordId, selectedTopComment.commentId, selectedTopComment.uid, selectedTopComment.nickName, selectedTopComment);
                        }
                        else
                        {
                            sendReply(content, dynamic.recordId, selectedTopComment.commentId, selectedSubComment.uid, selectedSubComment.nickName, selectedTopComment);
                        }
                    }
                    else
                    {
                        sendComment(content, dynamic.recordId);
                    }
                }
            }
        });
        return inputDialog;
    }

    private void showInputDialog(String hint)
    {
        if (inputDialog == null)
        {
            inputDialog = createInputDialog();
            // Only the resizing dialog type gets the emoji and dismiss handlers.
            if (inputDialog instanceof InputDialog.InputResizeDialog)
            {
                inputDialog.setOnEmojiIconClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The emoji button swaps in a new controller that starts with the text
                        // typed so far; the old one is closed first.
                        String content = inputDialog.getInputContent();
                        inputDialog.disDialog();
                        inputDialog = null;
                        inputDialog = createInputDialog();
                        inputDialog.showDialogWithText(content);
                    }
                });
                // Clearing the field when the dialog closes makes the next showInputDialog build a
                // new dialog. The handler unhooks itself first so it runs once.
                inputDialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        inputDialog.getDialog().setOnDismissListener(null);
                        inputDialog = null;
                    }
                });
            }
        }
        // The hint shows who is being answered, or the default comment hint.
        inputDialog.showDialog(hint);
    }

    /**
     * 自己添加评论信息到服务器后，需要手动在本地构造一个CommentTopLevelItem对象，并添加到评论列表
     */
    private void addCommentLocal(String content, String commentId)
    {
        final UserInfoEntity userInfoEntity = UserManager.getInstance().getUserInfo();
        final CommentListResultBean.CommentTopLevelItem topLevelItem = new CommentListResultBean.CommentTopLevelItem();
        topLevelItem.nickName = userInfoEntity.nickname;
        topLevelItem.uid = userInfoEntity.uid;
        // The time is the device's clock formatted with the shared date-time format, not a time
        // from the server.
        topLevelItem.time = DateUtils.DATE_TIME_FORMAT.format(System.currentTimeMillis());
        topLevelItem.headUrl = userInfoEntity.avatarUrl;
        topLevelItem.content = content;
        topLevelItem.commentId = commentId;
        if (commentAdapter != null)
        {
            // Scrolls to the first row after the header, where the new comment is expected to
            // appear.
            recyclerView.scrollToPosition(commentAdapter.getHeaderCount());
            commentAdapter.addComment(topLevelItem);
        }
    }

    /**
     * 自己添加回复信息到服务器后，需要手动在本地构造一个CommentItem对象，并添加到评论列表
     */
    private void addReplyLocal(CommentListResultBean.CommentTopLevelItem topLevelItem, String content, String answerUid, String answerNickName, String commentId)
    {
        // Builds the reply from the signed-in user's profile and the server's new comment id; no
        // time is set on it.
        final UserInfoEntity userInfoEntity = UserManager.getInstance().getUserInfo();
        final CommentListResultBean.CommentItem commentItem = new CommentListResultBean.CommentItem();
        commentItem.nickName = userInfoEntity.nickname;
        commentItem.uid = userInfoEntity.uid;
        commentItem.headUrl = userInfoEntity.avatarUrl;
        commentItem.content = content;
        commentItem.answerNickName = answerNickName;
        commentItem.answerUid = answerUid;
        commentItem.commentId = commentId;
        if (commentAdapter != null)
        {
            commentAdapter.addReply(topLevelItem, commentItem);
        }
    }

    /**
     * 发送评论到服务器
     */
    private void sendComment(final String content, final String recordId)
    {
        // The post author's uid is sent along with the text and the post id; only success is
        // handled here.
        dynamicApi.addComment(dynamic.uid, content, recordId,
                              new MessageHttpCallback<AddCommentResultBean>()
                              {
                                  @Override
                                  public void onSuccess(AddCommentResultBean data)
                                  {
                                      onCommentAdded(data);
                                  }

                                  public void onCommentAdded(AddCommentResultBean commentResultBean)
                                  {
                                      // The count goes up and the comment is inserted locally with
                                      // the id returned by the server, so it can later be deleted
                                      // or reported without a reload.
                                      dataChanged = true;

                                      changeCommentCount(true);
                                      addCommentLocal(content, commentResultBean.commentId);
                                  }
                              });
    }

    /**
     * 发送回复到服务器
     */
    private void sendReply(final String content, String recordId, String topCommentId, String replyUid, String answerName, final CommentListResultBean.CommentTopLevelItem topLevelItem)
    {
        dynamicApi.addReplyComment(content, recordId, topCommentId, replyUid, answerName,
                                   new MessageHttpCallback<AddCommentResultBean>()
                                   {
                                       @Override
                                       public void onSuccess(AddCommentResultBean data)
                                       {
                                           onCommentAdded(data);
                                       }

                                       public void onCommentAdded(AddCommentResultBean commentResultBean)
                                       {
                                           // After success the reply is added under the top
                                           // comment it was sent to, and the count goes up by one.
                                           dataChanged = true;

                                           changeCommentCount(true);
                                           addReplyLocal(topLevelItem, content, replyUid, answerName, commentResultBean.commentId);
                                       }
                                   });
    }

    /**
     * 加载评论列表
     *
     * @param isRefresh true刷新，false加载更多
     */
    private void loadComments(final boolean isRefresh, String dynamicId)
    {
        // At most one comment request runs at a time; a refresh or load-more that arrives while
        // one is running is dropped, not queued.
        if (!commentRequesting)
        {
            if (isRefresh)
            {
                // A refresh resets the cursor so the request asks for the first page.
                lastCommentId = "0";
            }
            commentRequesting = true;
            dynamicApi.getCommentList(lastCommentId, dynamicId,
                                      new MessageHttpCallback<CommentListResultBean>()
                                      {
                                          @Override
                                          public void onSuccess(CommentListResultBean data)
                                          {
                                              onCommentsLoaded(data);
                                          }

                                          @Override
                                          public void onFinish()
                                          {
                                              // Runs whether the request succeeded or failed: it
                                              // stops the pull-to-refresh spinner and clears the
                                              // busy flag.
                                              refreshLayout.setRefreshing(false);
                                              commentRequesting = false;
                                          }

                                          public void onCommentsLoaded(CommentListResultBean commentListResultBean)
                                          {
                                              // An empty or missing page is treated as the end of
                                              // the list and ends load-more on the adapter.
                                              if (commentListResultBean.commentList != null && !commentListResultBean.commentList.isEmpty())
                                              {
                                                  commentAdapter.loadMoreSuccess();
                                                  // The cursor is still "0" here only for the first
                                                  // page, so that page replaces the list and later
                                                  // pages are appended.
                                                  if ("0".equals(lastCommentId))
                                                  {
                                                      commentAdapter.setComments(commentListResultBean.commentList);
                                                  }
                                                  else
                                                  {
                                                      commentAdapter.addMoreComments(commentListResultBean.commentList);
                                                  }

                                                  final int size = commentAdapter.getData().size();
                                                  if (size > 0)
                                                  {
                                                      // Moves the cursor to the last loaded comment; for
                                                      // example, a first page ending in "c20" makes the
                                                      // next load-more send "c20".
                                                      lastCommentId = commentAdapter.getData().get(size - 1).commentId;
                                                  }
                                                  // The server's total updates only the label;
                                                  // dynamic.commentsNum keeps its own value.
                                                  setCommentCount(commentListResultBean.commentsNum);
                                              }
                                              else
                                              {
                                                  commentAdapter.loadMoreComplete();
                                              }
                                          }

                                          @Override
                                          public void onFailure(int errorCode, IOException e, String msg)
                                          {
                                              super.onFailure(errorCode, e, msg);
                                              // Lets the adapter show its failed load-more state;
                                              // the cursor is unchanged, so a retry asks for the
                                              // same page.
                                              commentAdapter.loadMoreFailure();
                                          }
                                      });
        }
    }

    private void deleteDynamic(String dynamicId)
    {
        dynamicApi.deleteDynamic(dynamicId, new MessageHttpCallback<BaseHttpResultBean>()
        {
            @Override
            public void onSuccess(BaseHttpResultBean data)
            {
                ToastDialogs.showErrorToast(App.getApplication(), "删除成功", 0);
                // Marks the page as changed so back returns the post with isDeleted set; the 2000
                // ms delay leaves time to read the toast before the page closes.
                dataChanged = true;
                isDeleted = true;
                titleView.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onBackPressed();
                    }
                }, 2000);
            }
        });
    }

    private void reportDynamic(String dynamicId)
    {
        // Sends the report for the given post id and shows a toast only on success.
        dynamicApi.reportDynamic(dynamicId, new MessageHttpCallback<BaseHttpResultBean>()
        {
            @Override
            public void onSuccess(BaseHttpResultBean data)
            {
                ToastDialogs.showErrorToast(App.getApplication(), "举报成功", 0);
            }
        });
    }

    private void deleteComment(final boolean isReply, String commentId, final CommentListResultBean.CommentTopLevelItem topLevelItem, final CommentListResultBean.CommentItem replyItem)
    {
        dynamicApi.deleteComment(commentId, new MessageHttpCallback<BaseHttpResultBean>()
        {
            @Override
            public void onSuccess(BaseHttpResultBean data)
            {
                // Only after the server confirms does the page lower the count and remove the
                // item; a reply is removed from its top comment's thread, and a top comment is
                // removed as a whole.
                dataChanged = true;

                changeCommentCount(false);
                if (isReply)
                {
                    commentAdapter.removeReply(topLevelItem, replyItem);
                }
                else
                {
                    commentAdapter.removeComment(topLevelItem);
                }
            }
        });
    }

    private void reportComment(String commentId)
    {
        // Sends the report for the given comment id and shows a toast only on success.
        dynamicApi.reportComment(commentId, new MessageHttpCallback<BaseHttpResultBean>()
        {
            @Override
            public void onSuccess(BaseHttpResultBean data)
            {
                ToastDialogs.showErrorToast(App.getApplication(), "举报成功", 0);
            }
        });
    }

    private void followUser()
    {
        // While a follow or unfollow request is running, further taps are ignored; onFinish clears
        // the flag after any outcome.
        if (!focusRequesting)
        {
            focusRequesting = true;
            if (focusApi == null)
            {
                focusApi = new FocusRequester();
            }
            focusApi.addFocus(dynamic.uid, new MessageHttpCallback<BaseHttpResultBean>()
            {
                @Override
                public void onSuccess(BaseHttpResultBean data)
                {
                    // On success the new state is applied and broadcast; on failure the button
                    // keeps its old state.
                    setFocusedState(true);
                }

                @Override
                public void onFinish()
                {
                    super.onFinish();
                    focusRequesting = false;
                }
            });
        }
    }

    private void unfollowUser()
    {
        if (!focusRequesting)
        {
            focusRequesting = true;
            if (focusApi == null)
            {
                focusApi = new FocusRequester();
            }
            focusApi.cancelFocus(dynamic.uid, new MessageHttpCallback<BaseHttpResultBean>()
            {
                @Override
                public void onSuccess(BaseHttpResultBean data)
                {
                    // Mirrors followUser, setting the state to not followed on success.
                    setFocusedState(false);
                }

                @Override
                public void onFinish()
                {
                    super.onFinish();
                    focusRequesting = false;
                }
            });
        }
    }

    private void setFocusedState(boolean isFocused)
    {
        // Updates the post and the header button, then broadcasts the author's uid and new state
        // so other screens can update; this page also receives its own event and applies the same
        // value again.
        dynamic.setIsFocused(isFocused);
        detailItemHead.setFocusedState(isFocused);
        EventBus.getDefault().post(new EventMessage.FlagMessageEvent(isFocused, dynamic.uid));
    }

    private void loadConcernAndLike()
    {
        // Asks the server whether the current user follows the author and likes this post; it runs
        // after a login event.
        HttpFacade.postAsync(new HttpIsConcernAndLike(dynamic.recordId, dynamic.uid), new MessageHttpCallback()
        {

            @Override
            public void onSuccess(BaseHttpResultBean baseHttpResultBean)
            {
                onConcernLoaded((DynamicIsConcernAndLikeBean) baseHttpResultBean);
            }

            public void onConcernLoaded(DynamicIsConcernAndLikeBean needRefreshBean)
            {
                if (dynamic != null)
                {
                    // Only true answers are applied: a false follow or like state leaves the
                    // current UI as it is.
                    if (needRefreshBean.isConcerned())
                    {
                        // 设置关注的作者
                        setFocusedState(true);
                    }
                    if (needRefreshBean.isLiked())
                    {
                        // 设置点赞
                        dynamic.isLike = needRefreshBean.getIsLiked();
                        setLikeIcon(true);
                    }
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.FlagMessageEvent event)
    {
        // Events for other users, or with no uid, are ignored; MAIN thread mode lets the header be
        // updated directly.
        if (TextUtils.isEmpty(event.message) || !event.message.equals(dynamic.uid))
        {
            return;
        }
        dynamic.setIsFocused(event.flag);
        detailItemHead.setFocusedState(event.flag);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.LoginTypeEvent event)
    {
        // After the user logs in, follow and like state for the current account is fetched again.
        loadConcernAndLike();
    }
}
