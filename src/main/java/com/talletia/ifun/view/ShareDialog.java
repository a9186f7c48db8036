/*
 * Shows a bottom sheet grid of share targets built from displayList and dispatches each tap.
 * Entries with a SHARE_MEDIA platform go through Umeng's ShareAction as a web link built from the
 * content stored by setShareContent, except SMS, which only notifies SmsClickListener. Entries
 * without a platform (copy link, report, delete) are routed by their label to OtherClickListener.
 * Each Umeng result passes through defaultShareListener, which records the outcome, logs an
 * analytics event and then forwards to the caller's callback. Share content and listeners must be
 * set before the user taps, and the display list before show or later through changeDisplayList.
 */
package com.talletia.ifun.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.talletia.ifun.R;
import com.talletia.ifun.adapter.ShareDialogAdapter;
import com.talletia.ifun.bean.ShareContentBean;
import com.talletia.util.AnalyticsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 分享dialog
 */

public class ShareDialog extends Dialog implements AdapterView.OnItemClickListener {

    /**
     * fillDisplayDatas maps each value to a label, an icon and, for the platforms and SMS, a
     * SHARE_MEDIA. COPY_LINK, REPORT and DEL get no platform, which is what sends their taps to
     * otherAction.
     */
    public enum SHOW_TYPE {
        QQ, QZONE, WEIXIN, WEIXIN_FRIEND, WEIBO, COPY_LINK, REPORT, DEL , SMS
    }

    /** 用户主动定义要显示的项 */
    private SHOW_TYPE []displayList = {SHOW_TYPE.QQ, SHOW_TYPE.QZONE,
            SHOW_TYPE.WEIXIN, SHOW_TYPE.WEIXIN_FRIEND, SHOW_TYPE.WEIBO,
            SHOW_TYPE.COPY_LINK, SHOW_TYPE.REPORT};

    /**
     * Refilled in place by fillDisplayDatas, so it stays the same list object that initView hands
     * to the adapter.
     */
    private List<ShareContentBean> shareContentDatas;

    protected Context mContext;
    private GridView gvShareContent;
    protected ShareDialogAdapter shareAdapter;

    private UMShareListener umShareListener;

    /**
     * Stored by setShareContent and read only when a platform entry is tapped; if unset they stay
     * 0 or null.
     */
    private int userShareImageRes;
    private String userShareUrl;
    private String userShareText;
    private String userShareTitle;
    private String userShareWechatFriendTitle;
    private String userShareSinaTitle;
    /**
     * Written by defaultShareListener just before sendUmengData reads it, so each analytics event
     * carries the outcome of the callback that sent it.
     */
    private String shareResult = "";

    private SmsClickListener onSmsClickListener;
    private OtherClickListener mOnOtherClickListener;

    /**
     * Set as the callback of every ShareAction. onStart only resets the result, while the three
     * terminal callbacks record a result, send the event, then forward to umShareListener if one
     * is set.
     */
    protected UMShareListener defaultShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
            shareResult = "";
            if (umShareListener != null) {
                umShareListener.onStart(platform);
            }
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            shareResult = "success";
            sendUmengData(platform);
            if (umShareListener != null) {
                umShareListener.onResult(platform);
            }

        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            shareResult = "error";
            sendUmengData(platform);
            if (umShareListener != null) {
                umShareListener.onError(platform, t);
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            shareResult = "cancel";
            sendUmengData(platform);
            if (umShareListener != null) {
                umShareListener.onCancel(platform);
            }
        }
    };

    /**
     * Requires an Activity because shareAction casts mContext to Activity for ShareAction.
     */
    public ShareDialog(@NonNull Activity context) {
        super(context, R.style.share_dialog);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share_dialog);
        // Builds the entries before initView creates the adapter with them.
        initData();
        initView();
    }

    private void initData() {
        fillDisplayDatas();
    }

    private void initView() {
        gvShareContent= (GridView) findViewById(R.id.gv_share_content);
        shareAdapter = new ShareDialogAdapter(mContext,shareContentDatas,gvShareContent);
        gvShareContent.setAdapter(shareAdapter);
        gvShareContent.setOnItemClickListener(this);
    }

    /**
     * 用户主动定义要显示的显示类型和顺序
     * @param shows  显示类型列表
     */
    public void setDisplayList(SHOW_TYPE... shows) {
        // Only stores the list; it takes effect when onCreate builds the grid. After the dialog
        // has been created, use changeDisplayList instead.
        this.displayList = shows;
    }

    /**
     * 替换要显示的类型并刷新列表
     * @param shows 显示类型列表
     */
    public void changeDisplayList(SHOW_TYPE... shows) {
        this.displayList = shows;
        fillDisplayDatas();
        // Before onCreate the adapter does not exist yet; the refilled list is picked up when
        // initView creates it.
        if (shareAdapter != null) {
            shareAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 设置其它的显示，会默认在前面插入社交分享和复制链接
     * @param others  其它类型
     */
    public void setOtherDisplay(SHOW_TYPE... others) {
        // Null or empty input leaves the current list unchanged.
        if (others == null || others.length == 0) {
            return;
        }

        // Six fixed entries come first, then the others in order. For example, passing REPORT and
        // DEL gives an array of 8, with mark advancing to 6 and 7. SMS is not among the fixed
        // entries, so it appears only if passed here.
        SHOW_TYPE [] shows = new SHOW_TYPE[others.length + 6];
        shows[0] = SHOW_TYPE.QQ;
        shows[1] = SHOW_TYPE.QZONE;
        shows[2] = SHOW_TYPE.WEIXIN;
        shows[3] = SHOW_TYPE.WEIXIN_FRIEND;
        shows[4] = SHOW_TYPE.WEIBO;
        shows[5] = SHOW_TYPE.COPY_LINK;

        int mark = 5;
        for (SHOW_TYPE other : others) {
            shows[++mark] = other;
        }

        changeDisplayList(shows);
    }

    private void fillDisplayDatas() {
        if (shareContentDatas != null) {
            shareContentDatas.clear();
        } else {
            shareContentDatas = new ArrayList<>();
        }

        // Creates one entry per type in the given order, so a repeated type appears twice.
        // otherAction matches the copy, report and delete labels as text, so any label changed
        // here must be changed there too.
        for (SHOW_TYPE type : displayList) {
            ShareContentBean shareBean = new ShareContentBean();
            if (SHOW_TYPE.WEIXIN == type) {
                shareBean.setShareTypeName("微信好友");
                shareBean.setShareIconRes(R.drawable.icon_share_wechat);
                shareBean.setShareType(SHARE_MEDIA.WEIXIN);
            } else if (SHOW_TYPE.WEIXIN_FRIEND == type) {
                shareBean.setShareTypeName("朋友圈");
                shareBean.setShareIconRes(R.drawable.icon_share_friend);
                shareBean.setShareType(SHARE_MEDIA.WEIXIN_CIRCLE);
            } else if (SHOW_TYPE.QQ == type) {
                shareBean.setShareTypeName("QQ好友");
                shareBean.setShareIconRes(R.drawable.icon_share_qq);
                shareBean.setShareType(SHARE_MEDIA.QQ);
            } else if (SHOW_TYPE.QZONE == type) {
                shareBean.setShareTypeName("QQ空间");
                shareBean.setShareIconRes(R.drawable.icon_share_qzone);
                shareBean.setShareType(SHARE_MEDIA.QZONE);
            } else if (SHOW_TYPE.WEIBO == type) {
                shareBean.setShareTypeName("新浪微博");
                shareBean.setShareIconRes(R.drawable.icon_share_weibo);
                shareBean.setShareType(SHARE_MEDIA.SINA);
            } else if (SHOW_TYPE.SMS == type) {
                shareBean.setShareTypeName("短信");
                shareBean.setShareIconRes(R.drawable.icon_share_msg);
                shareBean.setShareType(SHARE_MEDIA.SMS);
            } else if (SHOW_TYPE.COPY_LINK == type) {
                shareBean.setShareTypeName("复制链接");
                shareBean.setShareIconRes(R.drawable.icon_share_copy_link);
            } else if (SHOW_TYPE.REPORT == type) {
                shareBean.setShareTypeName("举报");
                shareBean.setShareIconRes(R.drawable.icon_share_report);
            } else if (SHOW_TYPE.DEL == type) {
                shareBean.setShareTypeName("删除");
                shareBean.setShareIconRes(R.drawable.icon_share_del);
            }
            shareContentDatas.add(shareBean);
        }
    }

    /**
     * 设置分享参数
     * @param imageRes  分享图片，本地资源
     * @param url 分享url
     * @param title 分享标题
     * @param text 分享内容
     * @param wechatFriendTitle 朋友圈分享内容
     * @param sinaTitle 新浪微博分享内容
     */
    public void setShareContent(int imageRes, String url, String title, String text, String wechatFriendTitle, String sinaTitle) {
        // Values are only stored; shareAction reads them at tap time.
        userShareImageRes = imageRes;
        userShareUrl = url;
        userShareTitle = title;
        userShareText = text;
        userShareWechatFriendTitle = wechatFriendTitle;
        userShareSinaTitle = sinaTitle;
    }

    public void setCallback(UMShareListener callback) {
        this.umShareListener = callback;
    }

    public void setOnSmsClickListener(SmsClickListener callback) {
        this.onSmsClickListener = callback;
    }

    public void setOnOtherClickListener(OtherClickListener callback) {
        this.mOnOtherClickListener = callback;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The entries without a platform are copy link, report and delete.
        ShareContentBean bean = shareAdapter.getShareContent(position);
        if (bean.getShareType() == null) {
            otherAction(bean);
        } else {
            shareAction(bean);
        }
    }

    private void shareAction(ShareContentBean bean) {
        // SMS skips Umeng entirely and closes the dialog whether or not a listener is set.
        if (bean.getShareType() == SHARE_MEDIA.SMS) {
            if (onSmsClickListener != null) {
                onSmsClickListener.onSmsClick();
            }
            dismiss();
            return;
        }
        ShareAction action = new ShareAction((Activity) mContext);
        action.setPlatform(bean.getShareType());
        action.setCallback(defaultShareListener);

        // Each non-SMS platform gets a web link with the local image resource as its thumbnail.
        UMWeb web = new UMWeb(userShareUrl);

        UMImage image = new UMImage(mContext, userShareImageRes);

        web.setThumb(image);

        // WEIXIN_CIRCLE gets only wechatFriendTitle as its title, and SINA gets only sinaTitle as
        // its description. Every other platform gets both userShareTitle and userShareText.
        if (bean.getShareType() == SHARE_MEDIA.WEIXIN_CIRCLE) {
            web.setTitle(userShareWechatFriendTitle);
        } else if (bean.getShareType() == SHARE_MEDIA.SINA) {
            web.setDescription(userShareSinaTitle);
            web.setThumb(image);
        } else {
            web.setTitle(userShareTitle);
            web.setDescription(userShareText);
        }
        action.withMedia(web);

        action.share();
        // The dialog closes right after share() is called; the result arrives later through
        // defaultShareListener.
        dismiss();

    }

    private void sendUmengData(SHARE_MEDIA platform) {
        // A null platform sends nothing. Any exception while building or sending the event is
        // caught here, so the forwarding to umShareListener that follows still runs.
        if(platform != null) {
            try {
                // The "umeng_share" event carries the platform, the url prefixed with "url=", the
                // result and a combined pair. For example, a successful QQ share gives platform
                // "QQ", shareResult "success" and platformResult "QQ,success".
                HashMap<String, String> shareData = new HashMap<>();
                String shareType = getSharePlatformName(platform);

                // 1.记录umeng分享平台
                shareData.put("platform", shareType);
                // 2.记录分享的url
                shareData.put("shareUrl", "url=" + userShareUrl);
                // 3.记录分享操作结果
                shareData.put("shareResult", shareResult);
                // 4.记录组合的
                shareData.put("platformResult", String.format("%s,%s", shareType, shareResult));
                // 发送umeng 自定义事件
                AnalyticsUtils.onEventWithParams("umeng_share", shareData);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private String getSharePlatformName(SHARE_MEDIA platform) {
        String shareType = "";
        if (platform == null) {
            shareType = "no share media";
        } else {
            // SMS, and any other platform without a case below, reports "unknown platform".
            shareType = "unknown platform";
            switch (platform) {
                case WEIXIN:
                    shareType = "WEIXIN";
                    break;
                case WEIXIN_CIRCLE:
                    shareType = "WEIXIN_CIRCLE";
                    break;
                case QQ:
                    shareType = "QQ";
                    break;
                case QZONE:
                    shareType = "QZONE";
                    break;
                case SINA:
                    shareType = "SINA";
                    break;
                default:
                    break;
            }
        }

        return shareType;
    }

    private void otherAction(ShareContentBean bean) {
        // Matching is by label text, so a missing listener or an unmatched label does nothing
        // except close the dialog.
        if (mOnOtherClickListener != null) {
            if ("复制链接".equals(bean.getShareTypeName())) {
                mOnOtherClickListener.onCopyLinkClick();
            } else if ("举报".equals(bean.getShareTypeName())) {
                mOnOtherClickListener.onReportClick();
            } else if ("删除".equals(bean.getShareTypeName())) {
                mOnOtherClickListener.onDeleteClick();
            }
        }
        dismiss();
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Anchors the dialog to the bottom at full width and content height, and removes the
            // decor view's padding so the content fills that width.
            params.gravity = Gravity.BOTTOM | Gravity.CENTER;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setAttributes(params);
        }
    }

    public interface SmsClickListener {
        /**
         * 用户选择短信后的回调接口
         */
        void onSmsClick();
    }

    /**
     * Has one method per platform-less entry; otherAction calls the one whose label matches, then
     * dismisses.
     */
    public interface OtherClickListener {

        void onCopyLinkClick();

        void onReportClick();

        void onDeleteClick();
    }

}
