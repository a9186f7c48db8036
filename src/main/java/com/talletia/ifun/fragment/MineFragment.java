/*
 * Shows the "mine" tab: a profile header with name, avatar, ID and follow/fan/like counts, plus a
 * list of entry rows that open other screens. onCreateView binds the views, styles the rows and
 * calls refresh, which first switches between the login prompt and the profile block using
 * UserManager. When the user is logged in, refresh also posts an async user-info request, and its
 * result fills the header. Login changes arrive through EventBus, which is registered from
 * onCreate to onDestroy, and run the same path again. Clicks are routed by view id, and several of
 * them send the user to the login screen when not logged in.
 */
package com.talletia.ifun.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpFacade;
import com.talletia.http.MessageHttpCallback;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.BaseWebviewActivity;
import com.talletia.ifun.DiscoveryModual.activity.PraiseListActivity;
import com.talletia.ifun.activity.LocalPushHistoryActivity;
import com.talletia.ifun.activity.ModifyPersionInfoActivity;
import com.talletia.ifun.activity.OthersPersonalPageActivity;
import com.talletia.ifun.activity.RemotePushHistoryActivity;
import com.talletia.ifun.application.App;
import com.talletia.ifun.activity.SettingActivity;
import com.talletia.ifun.activity.newlogin.LoginNewActivity;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.bean.PersonalInfoBean;
import com.talletia.ifun.bean.httpobjs.HttpGetUserInfo;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.model.MacIsRegisterModelImpl;
import com.talletia.ifun.view.CustomDialog;
import com.talletia.util.StringUtils;
import com.talletia.util.ViewUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 我的
 */

public class MineFragment extends BaseFragment implements View.OnClickListener {

    private CircleImageView ivHeadImg;
    private TextView tvName, tvLogin, tvId, tvFocusedCount, tvFansCount, tvPraisedCount;

    private LinearLayout llUserInfo, llFocused, llFans, llPraised;

    private RelativeLayout includeMyDynamic, includeLocalHistory, includeRemoteHistory, includeNewGuide;
    private CustomDialog praisedDialog;
    private TextView tvDialogName, tvDialogCount;
    private Button btnDialogOk;
    private ImageView ivSetting;
    private ImageView ivTopBg;
    /**
     * Holds the uid read by the last requestUserInfo call; the focus and fans clicks pass it on,
     * so it stays null until a request has been attempted.
     */
    private String uid;
    /**
     * One request object is kept for the fragment's life, and its data is overwritten with the
     * current uid before each post.
     */
    private HttpGetUserInfo userInfoRequest = new HttpGetUserInfo();

    @Override
    protected String getPageName() {
        return "我的";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so login events reach this fragment only
        // between those two callbacks.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        bindViews(view);
        // Must run after bindViews, because it writes straight into the bound views.
        refresh();
        return view;
    }


    /**
     * Each of the four entry rows reuses one layout, so its label is looked up by the same id
     * inside each include. Each row is then given its own text and left icon.
     */
    private void bindViews(View parent) {
        ivSetting = findView(parent, R.id.frag_mine_iv_setting);
        ivTopBg = findView(parent, R.id.frag_mine_top_bg);
        ivHeadImg = findView(parent, R.id.frag_mine_iv_headimg);
        tvName = findView(parent, R.id.frag_mine_tv_name);
        tvLogin = findView(parent, R.id.frag_mine_tv_login);
        llUserInfo = findView(parent, R.id.frag_mine_ll_user_info);
        tvId = findView(parent, R.id.frag_mine_id);
        llFocused = findView(parent, R.id.frag_mine_ll_focused);
        tvFocusedCount = findView(parent, R.id.frag_mine_tv_focused_count);
        llFans = findView(parent, R.id.frag_mine_ll_fans);
        tvFansCount = findView(parent, R.id.frag_mine_tv_fans_count);
        llPraised = findView(parent, R.id.frag_mine_ll_praised);
        tvPraisedCount = findView(parent, R.id.frag_mine_tv_praised_count);
        includeMyDynamic = findView(parent, R.id.frag_mine_include_my_dynamic);
        setTabItem(findView(includeMyDynamic, R.id.layout_mine_tab_tv_name), getResources().getString(R.string.frag_mine_my_dynamic), R.drawable.ic_dynamic);
        includeLocalHistory = findView(parent, R.id.frag_mine_include_local_history);
        setTabItem(findView(includeLocalHistory, R.id.layout_mine_tab_tv_name), getResources().getString(R.string.frag_mine_local_history), R.drawable.ic_local_hirstory);
        includeRemoteHistory = findView(parent, R.id.frag_mine_include_remote_history);
        setTabItem(findView(includeRemoteHistory, R.id.layout_mine_tab_tv_name), getResources().getString(R.string.frag_mine_remote_history), R.drawable.ic_remote_hirstory);
        includeNewGuide = findView(parent, R.id.frag_mine_include_new_guide);
        TextView view = findView(includeNewGuide, R.id.layout_mine_tab_tv_name);
        // Only the guide row has its divider hidden; the other rows keep theirs.
        findView(includeNewGuide, R.id.layout_mine_tab_v_bottomline).setVisibility(View.GONE);
        setTabItem(view, getResources().getString(R.string.projection_guide), R.drawable.ic_guide);
        // Relies on ivSetting and ivTopBg having been bound just above.
        initTopBarLayout();

        ivSetting.setOnClickListener(this);
        ivTopBg.setOnClickListener(this);
        ivHeadImg.setOnClickListener(this);
        tvLogin.setOnClickListener(this);
        llFocused.setOnClickListener(this);
        llFans.setOnClickListener(this);
        llPraised.setOnClickListener(this);
        includeMyDynamic.setOnClickListener(this);
        includeLocalHistory.setOnClickListener(this);
        includeRemoteHistory.setOnClickListener(this);
        includeNewGuide.setOnClickListener(this);
    }

    /**
     * 如果手机支持沉浸式（4.4以上），则让使背景图片显示上去，并且设置向上的偏移
     */
    private void initTopBarLayout() {
        int statusBarHeight = CommonUtils.getStatusBarHeight(getContext());
        // Falls back to 25dp when the measured status bar height is zero or negative, so the
        // offsets below are never skipped.
        if (statusBarHeight <= 0) {

            statusBarHeight = CommonUtils.dpToPx(getContext(), 25.0F);
        }
        // Below KitKat nothing is shifted, because the layout is not drawn under the status bar
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams params = ivSetting.getLayoutParams();
            if (params != null && params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) params;
                marginLayoutParams.topMargin = statusBarHeight;
                ivSetting.setLayoutParams(marginLayoutParams);
            }

            ViewGroup.LayoutParams imageLayoutParams = ivTopBg.getLayoutParams();
            if (imageLayoutParams != null) {
                // The background grows by the status bar height so its visible part keeps its
                // size. For example, with a 72px bar and a 600px layout height, the result is 672.
                imageLayoutParams.height = statusBarHeight + imageLayoutParams.height;
                ivTopBg.setLayoutParams(imageLayoutParams);
            }
        }
    }

    /**
     * setCompoundDrawables draws a drawable using its current bounds, so the bounds are set to the
     * intrinsic size first; without this the icon would have zero size.
     */
    private void setTabItem(TextView tv, String prompt, int resId) {
        tv.setText(prompt);
        Drawable leftDrawable = getResources().getDrawable(resId);
        leftDrawable.setBounds(0, 0, leftDrawable.getIntrinsicWidth(), leftDrawable.getIntrinsicHeight());
        tv.setCompoundDrawables(leftDrawable, null, null, null);
    }

    public void refresh() {
        updateLoginState();
        // The header state is always updated first; the network request is made only for a
        // logged-in user.
        if (UserManager.getInstance().isLoggedIn()) {
            requestUserInfo();
        }
    }

    /**
     * 刷新登录状态
     */
    private void updateLoginState() {
        if (UserManager.getInstance().isLoggedIn()) {
            tvLogin.setVisibility(View.GONE);
            llUserInfo.setVisibility(View.VISIBLE);
        } else {
            tvLogin.setVisibility(View.VISIBLE);
            llUserInfo.setVisibility(View.GONE);
            // When logged out, the avatar is reset to the default and the gender icon and the counts
            // are cleared, so nothing from the previous account remains visible.
            ivHeadImg.setImageResource(R.drawable.img_head_default);
            String name = UserManager.getInstance().getUser().nickname;
            tvName.setText(name == null ? "" : name);
            tvName.setCompoundDrawables(null, null, null, null);
            tvFocusedCount.setText("0");
            tvFansCount.setText("0");
            tvPraisedCount.setText("0");
        }
    }

    public void requestUserInfo() {
        uid = UserManager.getInstance().getUser().uid;
        if (!TextUtils.isEmpty(uid)) {// uid可能为null
            // Skipped entirely when uid is empty, so the header keeps whatever was shown before.
            userInfoRequest.setData(uid);
            HttpFacade.postAsync(userInfoRequest, new MessageHttpCallback() {
                @Override
                public void onFinish() {

                }

                @Override
                public void onSuccess(BaseHttpResultBean response) {
                    // Assumes the response for this request is a PersonalInfoBean; showUserInfo
                    // ignores a null one.
                    showUserInfo((PersonalInfoBean) response);
                }
            });
        }
    }

    // 正式的刷新UI
    private void showUserInfo(PersonalInfoBean info) {
        // A null result leaves every header view unchanged.
        if (info != null) {
            tvName.setText(info.nickName);
            Drawable rightDrawable = null;
            String gender;
            if (TextUtils.isEmpty(info.gender)) {
                rightDrawable = null;
            } else {
                gender = StringUtils.normalizeGender(info.gender);
                // The normalized value "女" selects the women icon, and any other non-empty gender
                // selects the man icon. An empty gender gets no icon.
                if (gender.equals("女")) {
                    rightDrawable = App.getApplication().getResources().getDrawable(R.drawable.ic_women);
                    rightDrawable.setBounds(0, 0, rightDrawable.getIntrinsicWidth(),
                            rightDrawable.getIntrinsicHeight());
                } else {
                    rightDrawable = App.getApplication().getResources().getDrawable(R.drawable.ic_man);
                    rightDrawable.setBounds(0, 0, rightDrawable.getIntrinsicWidth(),
                            rightDrawable.getIntrinsicHeight());
                }
            }
            // Passing a null right drawable removes any gender icon left from an earlier account.
            tvName.setCompoundDrawables(null, null, rightDrawable, null);
            ViewUtil.loadDefaultAvatar(ivHeadImg, info.headUrl);
            tvFansCount.setText(String.valueOf(info.fansNum));
            tvFocusedCount.setText(String.valueOf(info.concernsNum));
            tvPraisedCount.setText(String.valueOf(info.likesNum));
            // A null alias yields just "ID:" rather than the text "null".
            tvId.setText(String.format("ID:%s", info.userAlias == null ? "" : info.userAlias));
        }
    }

    /**
     * Delivered on the main thread because the handler updates views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.LoginTypeEvent event) {
        updateLoginState();
        // For visitor logins only the header state is refreshed, with no user-info request; every
        // other login type fetches the profile.
        if (event.loginType == UserManager.LoginType.VISITOR) {
            //游客登录不需要取一遍数据
        } else {
            requestUserInfo();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frag_mine_iv_headimg:
                if (UserManager.getInstance().isLoggedIn()) {
                    startActivity(new Intent(getContext(), ModifyPersionInfoActivity.class));
                } else {
                    startActivity(new Intent(getContext(), LoginNewActivity.class));
                }
                break;
            case R.id.frag_mine_tv_login:
                startActivity(new Intent(getContext(), LoginNewActivity.class));
                break;
            case R.id.frag_mine_ll_focused:
                //关注
                PraiseListActivity.startFocus(getContext(), uid);
                break;
            case R.id.frag_mine_ll_fans:
                //粉丝
                PraiseListActivity.startFans(getContext(), uid);
                break;
            case R.id.frag_mine_ll_praised:
                //被赞
                showPraisedDialog(tvName.getText().toString(), tvPraisedCount.getText().toString());
                break;
            case R.id.frag_mine_iv_setting:
                startActivity(new Intent(getContext(), SettingActivity.class));
                break;
            case R.id.frag_mine_include_my_dynamic:
                //我的动态
                if (UserManager.getInstance().isLoggedIn()) {
                    // Reads the uid from getUserInfo(), while requestUserInfo reads it from
                    // getUser().
                    OthersPersonalPageActivity.launch(getContext(), UserManager.getInstance().getUserInfo().uid);
                } else {
                    startActivity(new Intent(getContext(), LoginNewActivity.class));
                }
                break;
            case R.id.frag_mine_include_local_history:
                //本地投屏
                startActivity(new Intent(getContext(), LocalPushHistoryActivity.class));
                break;
            case R.id.frag_mine_include_remote_history:
                //远程投屏
                if (MacIsRegisterModelImpl.MacRegisterState.REGISTER != MacIsRegisterModelImpl.getInstance().getRegisterState()
                        && MacIsRegisterModelImpl.MacRegisterState.ERROR != MacIsRegisterModelImpl.getInstance().getRegisterState()
                        || UserManager.getInstance().isLoggedIn()) {
                    startActivity(new Intent(getContext(), RemotePushHistoryActivity.class));
                } else {
                    startActivity(new Intent(getContext(), LoginNewActivity.class));
                }

                break;
            case R.id.frag_mine_include_new_guide:
                //打开网页
                BaseWebviewActivity.start(getContext(),"http://www.guide.example/tutor.html");
                break;
        }
    }

    private void showPraisedDialog(String name, String count) {
        // The dialog and its views are built on first use only; later calls just update its texts.
        if (praisedDialog == null) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_praised, null);
            tvDialogName = findView(view, R.id.dialog_praised_tv_name);
            tvDialogCount = findView(view, R.id.dialog_praised_tv_count);
            btnDialogOk = findView(view, R.id.dialog_praised_btn_ok);
            btnDialogOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Refers to the field, which is assigned right below, before the button can be
                    // clicked.
                    praisedDialog.dismiss();
                }
            });
            praisedDialog = new CustomDialog(getContext(), view);
        }
        tvDialogName.setText(name);
        // An empty count becomes "0" so the highlight span below always covers at least one
        // character.
        if (TextUtils.isEmpty(count)) {
            count = "0";
        }
        SpannableString spannableString = new SpannableString(String.format(Locale.CHINA, "共获 %s 个赞", count));
        // In "共获 %s 个赞" the count starts at index 3, after the two characters and the space. For
        // count "12", the highlight colour and the 18dp size cover indices 3 and 4.
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff4a4a")), 3, 3 +
                count.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(18, true), 3, 3 + count.length(), Spanned
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        tvDialogCount.setText(spannableString);
        // Showing is skipped while the dialog is already open, so a repeated tap only refreshes
        // its text.
        if (!praisedDialog.isShowing()) {
            praisedDialog.show();
        }
    }
}
