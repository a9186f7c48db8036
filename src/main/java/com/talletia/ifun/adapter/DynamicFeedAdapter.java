/*
 * Binds a list of feed posts (DynamicBean) to RecyclerView rows and turns taps on a row into
 * follow, like, comment, share, report, delete, picture-viewing and detail-screen actions. Each
 * bind pass fills a recycled ViewHolder and re-attaches click listeners that capture that row's
 * bean. Handlers first store the bean in currentBean, and later dialogs and onActivityResult read
 * it back, so only one pending target exists at a time. Server calls update the bean in place and
 * rebind its row at list index plus header count. Every constructor registers the adapter on
 * EventBus, which keeps sibling adapters in sync on deletions and follow changes; onSaveData must
 * be called to unregister it.
 */
package com.talletia.ifun.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.MessageHttpCallback;
import com.talletia.ifun.DiscoveryModual.activity.DynamicDetailActivity;
import com.talletia.ifun.DiscoveryModual.activity.PraiseListActivity;
import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.DiscoveryModual.api.DiscoveryApi;
import com.talletia.ifun.DiscoveryModual.api.DiscoveryApiImpl;
import com.talletia.ifun.DiscoveryModual.api.FocusApi;
import com.talletia.ifun.DiscoveryModual.api.FocusRequester;
import com.talletia.ifun.DiscoveryModual.view.PictureGridView;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.OthersPersonalPageActivity;
import com.talletia.ifun.activity.newlogin.LoginNewActivity;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.CrashUtils;
import com.talletia.ifun.base.utils.DateUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.bean.AddCommentResultBean;
import com.talletia.ifun.bean.CommentListResultBean;
import com.talletia.ifun.bean.DynamicListBean;
import com.talletia.ifun.bean.DynamicListBean.DynamicBean;
import com.talletia.ifun.bean.PraiseListResultBean.PraiseListItemBean;
import com.talletia.ifun.bean.UnPublishDynamicBean;
import com.talletia.ifun.bean.UserInfoEntity;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.listener.EmptyShareListener;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.view.BottomListDialog;
import com.talletia.ifun.view.CenterEditDialog;
import com.talletia.ifun.view.DetailItemHead;
import com.talletia.ifun.view.DiscussListView;
import com.talletia.ifun.view.IOSDialog;
import com.talletia.ifun.view.ImageLinearLayout;
import com.talletia.ifun.view.InputDialog;
import com.talletia.ifun.view.PraiseView;
import com.talletia.ifun.view.ReportTypeDialog;
import com.talletia.ifun.view.ReportTypeDialog.ReportType;
import com.talletia.ifun.view.ShareDialog;
import com.talletia.ifun.view.popup.PraisePopup;
import com.talletia.Player.PlayerLauncher;
import com.talletia.util.DidlUtil;
import com.talletia.util.ImageDescriptionInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 动态列表Adapter
 */
public class DynamicFeedAdapter extends BaseRecyclerViewAdapter<DynamicBean, BaseRecyclerViewAdapter.BaseViewHolder> implements BaseRecyclerViewAdapter.OnItemClickListener {
    
    /**
     * Passed when the detail screen is launched; onActivityResult ignores any result that carries
     * a different request code.
     */
    public static final int DETAIL_REQUEST_CODE = 999;
    
    /**
     * Used to start activities and build dialogs; showMoreMenu casts it to Activity, so it must be
     * one whenever the share menu can open.
     */
    private Context context;
    /**
     * Created on first use by getDynamicApi and then reused for every post request.
     */
    private DiscoveryApi dynamicApi;
    /**
     * The share and report dialogs are built once, on first use, and held strongly until
     * onSaveData dismisses them.
     */
    private ShareDialog shareDialog;
    private ReportTypeDialog reportDialog;
    private FocusApi focusApi;
    
    /**
     * Held weakly; each show method rebuilds its popup or dialog when get() returns null.
     */
    private WeakReference<PraisePopup> fabulousTip;
    private WeakReference<IOSDialog> deleteDialog;
    private WeakReference<CenterEditDialog> editDialog;
    
    /**
     * Post the user last acted on, set before follow, like, comment, share menu or opening the
     * detail screen; the delete dialog, comment send and onActivityResult read it later.
     */
    private DynamicListBean.DynamicBean currentBean;
    
    /**
     * Reused across comment inputs; set to null on dismiss for the resizable variant, and in
     * onSaveData, so the next input builds a new dialog.
     */
    private InputDialog.DialogController commentDialog;
    /**
     * Row that opened the comment input, captured so the send handler can pass it to postComment.
     */
    private ViewHolder commentTarget;
    private DynamicFeedAdapter.OnItemActionListener actionListener;
    
    /**
     * When true, the follow button is hidden and no head, name or follow listeners are attached.
     */
    private boolean focusHidden;
    /**
     * Only one of activity or fragment is set, depending on the constructor; onItemClick launches
     * the detail screen from whichever is present, preferring fragment.
     */
    private Activity activity;
    private Fragment fragment;
    
    /**
     * 检查是否是自己发的动态
     */
    private boolean isOwnPost(DynamicListBean.DynamicBean dynamicBean) {
        // Returns false for a null bean or a null uid, so a post with an unknown author counts as
        // someone else's.
        if (dynamicBean != null && dynamicBean.uid != null) {
            return UserManager.getInstance().isCurrentUser(dynamicBean.uid);
        } else {
            return false;
        }
    }
    
    /**
     * @param fragment 如果是从Fragment启动详情，将Fragment传入，用于ActivityResult的回调
     */
    public DynamicFeedAdapter(Context context, Fragment fragment, List<DynamicListBean.DynamicBean> dataList) {
        // Delegates with focusHidden false, so the follow button is shown.
        this(context, fragment, dataList, false);
    }
    
    public DynamicFeedAdapter(Context context, Fragment fragment, List<DynamicListBean.DynamicBean> dataList, boolean focusHidden) {
        super(dataList, R.layout.item_fragment_hot_rv);
        this.context = context;
        this.fragment = fragment;
        this.focusHidden = focusHidden;
        // Registration lets the two subscriber methods below receive events; the bus keeps a
        // reference to the adapter until onSaveData unregisters it.
        EventBus.getDefault().register(this);
    }
    
    public DynamicFeedAdapter(Context context, Activity activity, List<DynamicListBean.DynamicBean> dataList, boolean focusHidden) {
        super(dataList, R.layout.item_fragment_hot_rv);
        this.context = context;
        this.activity = activity;
        this.focusHidden = focusHidden;
        EventBus.getDefault().register(this);
    }
    
    /**
     * Teardown for when the host goes away: stops event delivery and dismisses every dialog the
     * adapter may still hold.
     */
    public void onSaveData() {
        EventBus.getDefault().unregister(this);
        CommonUtils.dismissDialog(shareDialog);
        CommonUtils.dismissDialog(reportDialog);
        if (editDialog != null) {
            CommonUtils.dismissDialog(editDialog.get());
        }
        if (deleteDialog != null) {
            CommonUtils.dismissDialog(deleteDialog.get());
        }
        // Nulling the controller makes the next showCommentInput build a fresh dialog instead of
        // reusing a dismissed one.
        if (commentDialog != null) {
            CommonUtils.dismissDialog(commentDialog.getDialog());
            commentDialog = null;
        }
    }
    
    private DiscoveryApi getDynamicApi() {
        if (dynamicApi == null) {
            dynamicApi = new DiscoveryApiImpl();
        }
        return dynamicApi;
    }

    @Override
    public BaseViewHolder createViewHolder(View view) {
        // Routed through the public newViewHolder so a subclass can supply its own holder; convert
        // casts to ViewHolder, so any holder returned must be one.
        return newViewHolder(view);
    }

    public ViewHolder newViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override @SuppressWarnings("unchecked")
    public void convert(DynamicBean item, BaseViewHolder baseViewHolder, int position) {
        // The cast holds because createViewHolder only produces ViewHolder instances.
        bindItem(item, (ViewHolder) baseViewHolder, position);
    }

    public void bindItem(final DynamicBean bean, final ViewHolder holder, final int position) {
        // A null bean is reported and the row is left unbound, so it keeps whatever a recycled
        // holder last showed.
        if (bean == null) {
            CrashUtils.reportError(getClass().getSimpleName() + ": DynamicBean is null ?");
        } else {
            // Each step overwrites state and listeners from the holder's previous item, since
            // holders are recycled between posts.
            bindHeader(holder, bean);
            bindPictures(holder, bean);
            bindComments(holder, bean);
            bindPraise(holder, bean);
        }
    }
    
    private boolean isRecordValid(String recordId) {
        // An empty recordId marks a post the server has not saved yet (still sending or failed);
        // the toast says it can't be acted on yet and callers stop.
        if (TextUtils.isEmpty(recordId)) {
            ToastDialogs.showErrorToast(App.getApplication(), "该动态暂时不能操作", Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }
    
    private boolean checkLoggedIn(boolean autoLogin) {
        // Returns true only when a user is logged in; otherwise, with autoLogin set, it opens the
        // login screen and the tapped action is dropped rather than resumed.
        boolean loggedIn = false;
        if (!UserManager.getInstance().isLoggedIn()) {
            if (autoLogin) {
                Intent intent = new Intent(context, LoginNewActivity.class);
                context.startActivity(intent);
            }
        } else {
            loggedIn = true;
        }
        return loggedIn;
    }
    
    /**
     * The resend and delete buttons on failed posts are wired only when this listener is set
     * before rows are bound.
     */
    public void setOnItemClickListener2(DynamicFeedAdapter.OnItemActionListener listener) {
        actionListener = listener;
    }
    
    private void bindHeader(final ViewHolder holder, final DynamicBean item) {
        holder.header.setCircleHeadIcon(item.headUrl);
        holder.header.setNickName(item.nickName);
        // Posts whose disclosureScope equals the private visibility value show the lock flag; all
        // others hide it.
        if (item.disclosureScope == UnPublishDynamicBean.DynamicVisibility.PRIVATE.getVisibility()) {
            holder.privateFlag.setVisibility(View.VISIBLE);
        } else {
            holder.privateFlag.setVisibility(View.GONE);
        }
        
        // Without a recordId the post is local only: address cleared and the time slot shows a
        // status label instead.
        if (TextUtils.isEmpty(item.recordId)) {
            holder.header.setAddress("");
            // 正在上传，或者没有上传成功
            if (item.isPublishing) {
                //正在发表，不显示重发 删除
                holder.header.setTimePublishing("发送中");
                // "Sending" state hides the resend and delete controls so a post in flight can't
                // be resent or removed.
                holder.header.setPuslishFailedViewVisible(false);
            } else {
                // "Send failed" state shows the resend and delete controls, which forward the bean
                // to the host's listener.
                holder.header.setTimePublishing("发送失败");
                holder.header.setPuslishFailedViewVisible(true);
                if (actionListener != null) {
                    holder.header.setOnResendClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //重发
                            actionListener.onResend(item);
                        }
                    });
                    holder.header.setOnDeleteClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //删除
                            actionListener.onDelete(item);
                        }
                    });
                }
            }
        } else {
            // Saved posts hide the failed-send controls and show server time and location.
            holder.header.setPuslishFailedViewVisible(false);
            holder.header.setTime(item.time);
            holder.header.setAddress(item.location);
        }
        
        if (focusHidden) {
            holder.header.setFocusVisible(false);
        } else {
            holder.header.setOnHeadAndNameClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OthersPersonalPageActivity.launch(context, item.uid);
                }
            });
            holder.header.setOnFocusClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Follow taps need login; the current follow state picks follow or unfollow,
                    // and the row changes only after the request succeeds.
                    if (checkLoggedIn(true)) {
                        currentBean = item;
                        if (currentBean.isFocusedOther()) {
                            unfocusUser(currentBean);
                        } else {
                            focusUser(currentBean);
                        }
                    }
                }
            });
            // Sets the button to followed or not on every bind, so a recycled header never keeps
            // another post's state.
            if (item.isFocusedOther()) {
                holder.header.setFocusedState(true);
            } else {
                holder.header.setFocusedState(false);
            }
        }
    }
    
    private void bindPictures(final ViewHolder holder, final DynamicBean bean) {
        // picUrlList is one semicolon-separated string, e.g. "a.jpg;b.jpg" yields two picture URLs
        // shown in the grid.
        final List<String> pictures = CommonUtils.splitNonEmpty(";", bean.picUrlList);
        holder.pictures.setPictures(pictures);
        holder.pictures.setDesc(bean.content);
        holder.pictures.setOnItemClickListener(new ImageLinearLayout.ItemClickListener() {
            @Override
            public void onItemClick(ImageView view, int position) {
                // Guards against a tap index beyond the parsed list.
                if (position < pictures.size()) {
                    String url = pictures.get(position);
                    // 浏览图片
                    PlayerLauncher playerLauncher = new PlayerLauncher(context);
                    // One metadata string is added per picture, the fixed image-item class when
                    // building fails, so the list stays index-aligned with pictures.
                    List<String> metaDataList = new ArrayList<String>();
                    for (String pictureUrl : pictures) {
                        try {
                            Map<String, String> map = new HashMap<String, String>();
                            metaDataList.add(DidlUtil.buildMetadataXmlFromMap(map));
                        } catch (Exception e) {
                            e.printStackTrace();
                            metaDataList.add("<upnp:class>object.item.imageItem</upnp:class>");
                        }
                    }
                    // Opens the viewer on the tapped picture with the whole set; isLocal false
                    // because the pictures are remote URLs.
                    ImageDescriptionInfo imageDescriptionInfo = new ImageDescriptionInfo(position, pictures, metaDataList);
                    imageDescriptionInfo.setPosition(position);
                    imageDescriptionInfo.setIsLocal(false);
                    playerLauncher.showImage(imageDescriptionInfo, "Find");
                }
            }
        });
    }
    
    private void bindComments(ViewHolder holder, DynamicBean bean) {
        //评论
        holder.comments.setHintCount(bean.commentsNum);
        // The preview list and its divider are shown or hidden together.
        if (!CommonUtils.isListEmpty(bean.commentList)) {
            holder.comments.setData(bean.commentList);
            holder.comments.setVisibility(View.VISIBLE);
            holder.commentDivider.setVisibility(View.VISIBLE);
        } else {
            holder.comments.setVisibility(View.GONE);
            holder.commentDivider.setVisibility(View.GONE);
        }
    }
    
    private void bindPraise(final ViewHolder holder, final DynamicBean bean) {
        // isLike is 0 for not liked; likePost sets it to 1 and unlikePost back to 0.
        holder.praiseView.setFabulous(bean.isLike != 0);
        holder.praiseView.setPraiseCountText(bean.likeNum);
        holder.praiseView.setData(bean.likeInfoList);
        // Tapping any liker avatar opens the full liker list for this post.
        holder.praiseView.setOnHeadItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseRecyclerViewAdapter adapter, View view, int position) {
                PraiseListActivity.start(context, bean.recordId);
            }
        });
        holder.praiseView.setOnItemClickListener(new PraiseView.PraiseActionListener() {
            @Override
            public void onFabulousClick(View view) {
                // Like needs login and a saved post; the current isLike value chooses like or
                // unlike.
                if (checkLoggedIn(true)) {
                    if (isRecordValid(bean.recordId)) {
                        currentBean = bean;
                        if (currentBean.isLike == 0) {
                            likePost(holder, currentBean);
                        }else{
                            unlikePost(holder, currentBean);
                        }
                    }
                }
            }
            
            @Override
            public void onMessageClick(View view) {
                if (checkLoggedIn(true)) {
                    if (isRecordValid(bean.recordId)) {
                        currentBean = bean;
                        // Starts the comment input empty.
                        showCommentInput("", holder, currentBean);
                    }
                }
            }
            
            @Override
            public void onShareClick(View view) {
                // Sharing needs no login; the report and delete entries check login themselves
                // when tapped.
                if (isRecordValid(bean.recordId)) {
                    currentBean = bean;
                    showMoreMenu(currentBean);
                }
            }
        });
        
    }
    
    /**
     * 显示本人发的动态的更多菜单，包括分享、删除
     * 显示他人发的动态的更多菜单，包括分享、举报
     */
    private void showMoreMenu(DynamicListBean.DynamicBean dynamicBean) {
        // The dialog is built once, so its listeners read currentBean instead of the first bean
        // passed in and act on whichever post opened the menu last.
        if (shareDialog == null) {
            shareDialog = new ShareDialog((Activity) context);
            
            shareDialog.setShareContent(R.drawable.ic_share_app,
                context.getResources().getString(R.string.apk_download_url),
                context.getResources().getString(R.string.other_share_title),
                context.getResources().getString(R.string.other_share_text),
                context.getResources().getString(R.string.wx_share_title),
                context.getResources().getString(R.string.wx_share_title));
            
            ShareCallback callback = new ShareCallback();
            shareDialog.setCallback(callback);
            shareDialog.setOnOtherClickListener(new ShareDialog.OtherClickListener() {
                @Override
                public void onCopyLinkClick() {
                    CommonUtils.copyToClipboard(App.getApplication(),
                        context.getResources().getString(R.string.apk_download_url));
                    ToastDialogs.showErrorToast(App.getApplication(), "复制成功", Toast.LENGTH_SHORT);
                }
                
                @Override
                public void onReportClick() {
                    if (checkLoggedIn(true)) {
                        showReportDialog(ReportType.DYNAMIC, currentBean);
                    }
                }
                
                @Override
                public void onDeleteClick() {
                    if (checkLoggedIn(true)) {
                        showDeleteDialog();
                    }
                }
            });
        }
        // Own posts offer delete in the extra slot, others' posts offer report.
        if (UserManager.getInstance().isCurrentUser(dynamicBean.uid)) {
            //本人的动态
            shareDialog.setOtherDisplay(ShareDialog.SHOW_TYPE.DEL);
        } else {
            //非本人的动态
            shareDialog.setOtherDisplay(ShareDialog.SHOW_TYPE.REPORT);
        }
        shareDialog.show();
    }
    
    private void showDeleteDialog() {
        // Reuses the dialog while the weak reference still holds it; otherwise builds one and
        // stores a new reference.
        IOSDialog dialog = null;
        if (deleteDialog != null) {
            dialog = deleteDialog.get();
        }
        if (dialog == null) {
            dialog = new IOSDialog.Builder(context).setTitle("提示")
                                         .setContent("是否删除该条动态！")
                                         .setPositiveButton("删除", new View.OnClickListener() {
                                             @Override
                                             public void onClick(View view) {
                                                 // The weak reference may already be cleared, so the
                                                 // NullPointerException is caught and deletion still
                                                 // goes ahead.
                                                 try {
                                                     deleteDialog.get().dismiss();
                                                 } catch (NullPointerException e) {
                                                     e.printStackTrace();
                                                 }
                                                 // Deletes whatever currentBean is at tap time, the
                                                 // post that opened the share menu.
                                                 deletePost(currentBean);
                                             }
                                         })
                                         .setNegativeButton("取消", new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 try {
                                                     deleteDialog.get().dismiss();
                                                 } catch (NullPointerException e) {
                                                     e.printStackTrace();
                                                 }
                                             }
                                         })
                                         .build();
            deleteDialog = new WeakReference<>(dialog);
        }
        dialog.show();
    }
    
    private void showOtherReportDialog() {
        CenterEditDialog dialog = null;
        if (editDialog != null) {
            dialog = editDialog.get();
        }
        if (dialog == null) {
            // Free-text dialog used for the "other" report reason.
            dialog = new CenterEditDialog.Builder(context)
                .negativeButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            editDialog.get().dismiss();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .positiveButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            editDialog.get().dismiss();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        // Passes the typed text on as the report reason.
                        submitReport(editDialog.get().getEditContent());
                    }
                })
                .title("举报")
                .create();
            editDialog = new WeakReference<>(dialog);
        }
        // Hint is set on every show, including reuse.
        dialog.setContentHint("请输入举报内容");
        dialog.show();
    }
    
    private void showReportDialog(ReportType type, Object object) {
        if (reportDialog == null) {
            reportDialog = new ReportTypeDialog(context);
            reportDialog.setOnItemClickListener(new BottomListDialog.ItemClickListener() {
                @Override
                public void onItemClick(String itemName, int position) {
                    reportDialog.dismiss();
                    // "其他" ("other") opens the free-text dialog; any other entry is submitted
                    // directly with its label.
                    if ("其他".equals(itemName)) {
                        showOtherReportDialog();
                    } else {
                        submitReport(itemName);
                    }
                }
            });
        }
        // Stores the report type and target so submitReport can read them back after the user
        // picks a reason.
        reportDialog.setWhat(type, object);
        reportDialog.show();
    }
    
    private void submitReport(String reportReason) {
        // Reads type and target back from the report dialog; only a DYNAMIC type whose target is a
        // DynamicBean sends a request, and that request carries only the post.
        if (reportDialog != null) {
            ReportType reportType = reportDialog.getReportType();
            Object what = reportDialog.getWhat();
            if (reportType != null && reportType == ReportType.DYNAMIC && what != null) {
                if (what instanceof DynamicListBean.DynamicBean) {
                    reportPost((DynamicListBean.DynamicBean) what);
                }
            }
        }
    }
    
    @Override
    public void onItemClick(BaseRecyclerViewAdapter adapter, View view, int position) {
        DynamicBean bean = this.getItem(position);
        // Posts not yet saved can't open detail; currentBean is set so onActivityResult can match
        // the result to this post.
        if (isRecordValid(bean.recordId)) {
            currentBean = bean;
            // Launching from the fragment sends the result to that fragment, which must forward it
            // to this adapter's onActivityResult.
            if(fragment != null) {
                DynamicDetailActivity.launchFromFragment(fragment, bean,  DETAIL_REQUEST_CODE);
            }else{
                DynamicDetailActivity.launchFromActivity(activity, bean,  DETAIL_REQUEST_CODE);
            }
        }
    }
    
    private PraiseListItemBean buildCurrentUserItem() {
        // Builds a liker entry from the logged-in user's info, used to add the user to or remove
        // the user from a post's liker list.
        PraiseListItemBean praiseItemBean = new PraiseListItemBean();
        praiseItemBean.headUrl = UserManager.getInstance().getUserInfo().avatarUrl;
        praiseItemBean.nickName = UserManager.getInstance().getUserInfo().nickname;
        praiseItemBean.uid = UserManager.getInstance().getUserInfo().uid;
        
        return praiseItemBean;
    }
    
    private void focusUser(final DynamicBean bean) {
        if (bean != null) {
            // One follow requester is created lazily and shared by follow and unfollow.
            if (focusApi == null) {
                focusApi = new FocusRequester();
            }
            focusApi.addFocus(bean.uid, new MessageHttpCallback<BaseHttpResultBean>() {
                @Override
                public void onSuccess(BaseHttpResultBean result) {
                    // State changes only on success, so a failed request leaves the button as it
                    // was.
                    bean.setIsFocused(true);
                    refreshFocusState(bean);
                }
            });
        }
    }
    
    private void unfocusUser(final DynamicBean bean) {
        if (bean != null) {
            if (focusApi == null) {
                focusApi = new FocusRequester();
            }
            focusApi.cancelFocus(bean.uid, new MessageHttpCallback<BaseHttpResultBean>() {
                @Override
                public void onSuccess(BaseHttpResultBean result) {
                    bean.setIsFocused(false);
                    refreshFocusState(bean);
                }
            });
        }
    }
    
    private void refreshFocusState(DynamicBean bean) {
        // indexOf finds the bean by equality; header rows shift adapter positions, so the header
        // count is added.
        int position = this.getData().indexOf(bean);
        if (position >= 0) {
            notifyItemChanged(position + this.getHeaderCount());
            // The event reaches every registered adapter, this one included, and each updates all
            // posts by that author; it is posted only when the bean is still listed.
            EventBus.getDefault().post(new EventMessage.FlagMessageEvent(bean.isFocusedOther(), bean.uid));
        }
    }
    
    /**
     * One flag for all rows: while any like or unlike request is pending, like taps on every row
     * are ignored until onFinish clears it.
     */
    private boolean likeInProgress = false;
    
    private void unlikePost(final ViewHolder holder, final DynamicListBean.DynamicBean dynamicBean) {
        if (isRecordValid(dynamicBean.recordId) && !likeInProgress) {
            likeInProgress = true;
            getDynamicApi().cancelPraiseDynamic(dynamicBean.recordId, new MessageHttpCallback<BaseHttpResultBean>() {

                @Override
                public void onSuccess(BaseHttpResultBean t) {
                    // Local state is changed to match the server without reloading the post.
                    dynamicBean.isLike = 0;
                    dynamicBean.likeNum--;
                    if (dynamicBean.likeInfoList != null) {
                        PraiseListItemBean data = buildCurrentUserItem();
                        // Removes the list entry equal to a freshly built current-user item.
                        dynamicBean.likeInfoList.remove(data);
                    }
                    refreshItem(dynamicBean);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    likeInProgress = false;
                }
            });
        }
    }
    
    private void likePost(final ViewHolder holder, final DynamicListBean.DynamicBean dynamicBeanLike) {
        if (isRecordValid(dynamicBeanLike.recordId) && !likeInProgress) {
            likeInProgress = true;
            getDynamicApi().praiseDynamic(dynamicBeanLike.recordId, dynamicBeanLike.uid, new MessageHttpCallback<BaseHttpResultBean>() {
                @Override
                public void onSuccess(BaseHttpResultBean bean) {
                    // Marks the post liked and bumps the count, e.g. likeNum 4 becomes 5.
                    dynamicBeanLike.isLike = 1;
                    dynamicBeanLike.likeNum++;
                    
                    if (dynamicBeanLike.likeInfoList == null) {
                        dynamicBeanLike.likeInfoList = new ArrayList<PraiseListItemBean>();
                    }
                    PraiseListItemBean currentUserItem = buildCurrentUserItem();
                    // Scans by uid so the current user's avatar is never listed twice.
                    boolean hasCurrentUser = false;
                    for (PraiseListItemBean item : dynamicBeanLike.likeInfoList) {
                        if (item.uid.equals(currentUserItem.uid)) {
                            hasCurrentUser = true;
                            break;
                        }
                    }
                    
                    if (!hasCurrentUser) {
                        // Newest liker goes first; the row is rebound and the heart popup shown
                        // only when the user was added.
                        dynamicBeanLike.likeInfoList.add(0, currentUserItem);
                        refreshItem(dynamicBeanLike);
                        // Anchors the popup to the heart icon in the holder captured at tap time.
                        showFabulousTip(holder.getView(R.id.view_praise_iv_fabulous));
                    }
                }
                
                @Override
                public void onFinish() {
                    super.onFinish();
                    likeInProgress = false;
                }
            });
        }
    }
    
    /**
     * Rebinds the row that currently shows the bean, if it is still in the list.
     */
    private void refreshItem(DynamicBean bean) {
        // For example, data index 2 with one header row is adapter position 3; a bean no longer
        // listed gives -1 and nothing is refreshed.
        int position = this.getData().indexOf(bean);
        if (position >= 0) {
            notifyItemChanged(position + this.getHeaderCount());
        }
    }
    
    private void showFabulousTip(View view) {
        if (view != null) {
            // Reuses the popup while the weak reference still holds it.
            if (fabulousTip != null && fabulousTip.get() != null) {
                fabulousTip.get().showAt(view);
            } else {
                PraisePopup popup = new PraisePopup(context);
                popup.setIcon(R.drawable.ic_fabulous_sel);
                popup.showAt(view);
                fabulousTip = new WeakReference<>(popup);
            }
        }
    }
    
    private void deletePost(final DynamicBean bean) {
        if (bean != null) {
            getDynamicApi().deleteDynamic(bean.recordId, new MessageHttpCallback<BaseHttpResultBean>() {
                @Override
                public void onSuccess(BaseHttpResultBean result) {
                    // Removal waits for server success; passing true broadcasts the deletion so
                    // other lists drop the post as well.
                    removePost(bean, true);
                }
            });
        }
    }
    
    private void reportPost(final DynamicBean bean) {
        if (bean != null) {
            getDynamicApi().reportDynamic(bean.recordId, new MessageHttpCallback<BaseHttpResultBean>() {
                @Override
                public void onSuccess(BaseHttpResultBean result) {
                    // Only success gives feedback here.
                    ToastDialogs.showErrorToast(App.getApplication(), "举报成功", Toast.LENGTH_SHORT);
                }
            });
        }
    }
    
    private void postComment(final String content, final ViewHolder holder, final DynamicBean bean) {
        // Unsaved posts can't be commented on; the toast in isRecordValid explains why.
        if (isRecordValid(bean.recordId)) {
            getDynamicApi().addComment(bean.uid, content, bean.recordId, new MessageHttpCallback<AddCommentResultBean>() {
                @Override
                public void onSuccess(AddCommentResultBean result) {
                    // The server-assigned commentId is kept on the locally built comment.
                    appendComment(content, result.commentId, holder, bean);
                }
            });
        }
    }
    
    private void appendComment(String content, String commentId, ViewHolder holder, DynamicBean bean) {
        // Builds the new comment from the logged-in user so the row updates without reloading
        // comments.
        UserInfoEntity userInfo = UserManager.getInstance().getUserInfo();
        CommentListResultBean.CommentTopLevelItem item = new CommentListResultBean.CommentTopLevelItem();
        item.nickName = userInfo.nickname;
        item.uid = userInfo.uid;
        // Timestamp is the device's current time in DateUtils' date-time format.
        item.time = DateUtils.DATE_TIME_FORMAT.format(Long.valueOf(System.currentTimeMillis()));
        item.headUrl = userInfo.avatarUrl;
        item.content = content;
        item.commentId = commentId;
        bean.commentsNum++;
        if (bean.commentList == null) {
            bean.commentList = new ArrayList<>();
        }
        // 新评论插入到最前面，去掉第三条
        if (bean.commentList.size() >= 3) {
            // Example: preview [a, b, c] drops c, then the new n is inserted giving [n, a, b]; a
            // list longer than three loses one item and keeps its length.
            bean.commentList.remove(2);
        }
        bean.commentList.add(0, item);
        refreshItem(bean);
    }
    
    private InputDialog.DialogController createCommentDialog() {
        final InputDialog.DialogController dialog = InputDialog.createDialog(context);
        dialog.setOnSendClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before reading the text; empty input or a missing target or post sends
                // nothing.
                dialog.disDialog();
                String content = dialog.getInputContent();
                if (!TextUtils.isEmpty(content) && (commentTarget != null) && (currentBean != null)) {
                    postComment(content, commentTarget, currentBean);
                }
            }
        });
        return dialog;
    }
    
    private void showCommentInput(String lastComment, ViewHolder holder, DynamicListBean.DynamicBean dynamicBean) {
        // Stored so the send handler, which is built once, posts into the row that opened it.
        commentTarget = holder;
        if (commentDialog == null) {
            commentDialog = createCommentDialog();
            // Only the resizable variant gets the emoji and dismiss handlers.
            if (commentDialog instanceof InputDialog.InputResizeDialog) {
                commentDialog.setOnEmojiIconClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Emoji tap swaps in a freshly built dialog carrying the typed text; that
                        // replacement comes straight from createCommentDialog, without these two
                        // handlers.
                        String text = commentDialog.getInputContent();
                        commentDialog.disDialog();
                        commentDialog = null;
                        commentDialog = createCommentDialog();
                        commentDialog.showDialogWithText(text);
                    }
                });
                commentDialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface di) {
                        // Clearing the field on dismiss makes the next showCommentInput build a
                        // new dialog.
                        commentDialog = null;
                    }
                });
            }
        }
        // Pre-fills the input with lastComment; callers here pass an empty string.
        commentDialog.showDialog(lastComment);
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on an OK result from the detail screen that carries data.
        if (DETAIL_REQUEST_CODE == requestCode && Activity.RESULT_OK == resultCode && data != null) {
            DynamicListBean.DynamicBean dynamicBean = (DynamicListBean.DynamicBean) data.getSerializableExtra("data");
            if (dynamicBean != null && currentBean != null) {
                // Matching by recordId ensures the result refers to the post that was opened.
                if (currentBean.recordId.equals(dynamicBean.recordId)) {
                    int position = this.data.indexOf(currentBean);
                    // Detail screen reports deletion through this extra, defaulting to false.
                    boolean isDeleted = data.getBooleanExtra("isDeleted", false);
                    if (isDeleted) {
                        if (position >= 0) {
                            // Post still listed: removing it also broadcasts the deletion to other
                            // lists.
                            removePost(currentBean, true);
                        } else {
                            // Post not found by reference, so the returned bean is removed by
                            // equality and the whole list redrawn.
                            this.data.remove(dynamicBean);
                            notifyDataSetChanged();
                        }
                    } else {
                        // Copying into the existing bean keeps its identity, so indexOf and other
                        // references still find it.
                        currentBean.copy(dynamicBean);
                        if (position >= 0) {
                            notifyItemChanged(position + getHeaderCount());
                        } else {
                            notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
    
    public void removePost(DynamicBean bean, boolean postEvent) {
        // The event fires only when something was removed, and carries this adapter so its own
        // subscriber skips it.
        boolean removed = this.removeItem(bean);
        if (removed && postEvent) {
            EventBus.getDefault().post(new EventMessage.DynamicBeanEvent(bean, this));
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.DynamicBeanEvent event) {
        if ((event != null) && (event.dynamicBean != null)) {
            // Skips events this adapter posted itself; events from other adapters remove the
            // matching post here.
            if ((event.extra == null) || (event.extra != this)) {
                Logger2.debug("DeleteDynamicMessage", "deletedDynamic=" + event.dynamicBean.toString());
                this.removeItem(event.dynamicBean);
            }
        }
        
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.FlagMessageEvent messageEvent) {
        // The event's message is an author uid and flag the new follow state; every post by that
        // author is updated, followed by one full redraw.
        if (!TextUtils.isEmpty(messageEvent.message)) {
            int refreshCount = 0;
            for (DynamicListBean.DynamicBean bean : getData()) {
                if (messageEvent.message.equals(bean.uid)) {
                    bean.setIsFocused(messageEvent.flag);
                    refreshCount += 1;
                }
            }
            if (refreshCount > 0) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Looks up each row's views once, when the holder is created, so binding only sets data.
     */
    public static class ViewHolder extends BaseViewHolder {
        ImageView privateFlag;
        DetailItemHead header;
        PictureGridView pictures;
        PraiseView praiseView;
        DiscussListView comments;
        View commentDivider, praiseDivider;

        public ViewHolder(View view) {
            super(view);
            this.header = (DetailItemHead) view.findViewById(R.id.item_frg_hot_detailItemHead);
            this.pictures = (PictureGridView) view.findViewById(R.id.item_frg_hot_pictureGridView);
            this.comments = (DiscussListView) view.findViewById(R.id.item_frg_hot_discussListView);
            this.commentDivider = view.findViewById(R.id.item_frg_hot_discussListView_line);
            this.praiseView = (PraiseView)view.findViewById(R.id.item_frag_hot_praiseView);
            this.praiseDivider = view.findViewById(R.id.item_frag_hot_praiseview_line);
            this.privateFlag = (ImageView) view.findViewById(R.id.item_frg_hot_private_flag_iv);
        }
    }

    /**
     * Toasts on share success and failure; other callbacks keep EmptyShareListener's behaviour.
     */
    private class ShareCallback extends EmptyShareListener {
        @Override
        public void onResult(SHARE_MEDIA share_media) {
            ToastDialogs.showCustomToast(App.getApplication(), " 分享成功", Toast.LENGTH_SHORT);
        }
        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            ToastDialogs.showCustomToast(App.getApplication(), " 分享失败", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Host callbacks for the resend and delete buttons on failed local posts, wired in bindHeader.
     */
    public interface OnItemActionListener{
        void onResend(DynamicBean item);
        void onDelete(DynamicBean item);
    }
}
