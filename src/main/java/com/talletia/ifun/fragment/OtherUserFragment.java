/*
 * Personal page for a user other than the viewer, built on PersonalPageFragment's hooks. The title
 * becomes the nickname followed by "的主页", the back arrow finishes the activity, and the right menu
 * icon is hidden when the shown uid is the current user. The menu's one item either sends the user
 * to login or opens the report-type list. In that list, "其他" leads to a free-text dialog and any
 * other type reports at once with an HttpReportUser for the page's uid. Login-type changes from
 * the event bus refresh the page.
 */
package com.talletia.ifun.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpFacade;
import com.talletia.http.MessageHttpCallback;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.newlogin.LoginNewActivity;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.bean.httpobjs.HttpReportUser;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.view.BottomListDialog;
import com.talletia.ifun.view.CenterEditDialog;
import com.talletia.ifun.view.ReportTypeDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OtherUserFragment extends PersonalPageFragment {
    private String pageTitle;
    /**
     * One request object is reused for every report; only its data is set again before each post.
     */
    private HttpReportUser reportRequest;
    private BottomListDialog<BottomListDialog.SimpleItem> menuDialog;
    private CenterEditDialog reportEditDialog;
    private ReportTypeDialog reportTypeDialog;
    @Override
    protected String getPageName() {
        return "其他人的主页";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so login events reach this
        // fragment for its whole lifetime, including while its view is gone.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The menu and report dialogs are dismissed here.
        CommonUtils.dismissDialog(menuDialog);
        CommonUtils.dismissDialog(reportTypeDialog);
        CommonUtils.dismissDialog(reportEditDialog);
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void setupContent() {
        titleView.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity can return null once the fragment is detached, so the tap is ignored
                // in that case.
                Activity activity=getActivity();
                if (activity!=null){
                    activity.finish();
                }
            }
        });
        if(UserManager.getInstance().isCurrentUser(uid)){
            titleRightImage.setVisibility(View.GONE);
        }else {
            titleRightImage.setImageResource(R.drawable.ic_menu_more);
        }
    }

    /**
     * A non-empty title is cached. While personal info is missing it returns "", which
     * TextUtils.isEmpty treats as unset, so a later call after loading builds the nickname title.
     */
    @Override
    protected String getTitleText() {
        if (TextUtils.isEmpty(pageTitle)) {
            if (personalInfo != null) {
                pageTitle = String.format("%s的主页", personalInfo.nickName);
            } else {
                pageTitle = "";
            }
        }
        return pageTitle;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the right title image is handled here; every other id goes to the parent's
            // click handling.
            case R.id.fragment_personal_page_title_right_image:
                initHeader();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void onBeforeLoad() {
        // The loading indicator is shown only when a pull-to-refresh is not already running.
        if (!refreshLayout.isRefreshing()) {
            showLoading("",true);
        }
    }

    @Override
    protected void onInfoLoadFailed() {
        dismissLoading();
    }

    /**
     * The menu holds a single item, so every position lands in the default branch. Logged-in users
     * get the report-type list with the menu closed, and others go to login with the menu left
     * open.
     */
    private void initHeader() {
        if (menuDialog == null) {
            menuDialog = new BottomListDialog<>(getContext());
            menuDialog.addData(new BottomListDialog.SimpleItem(getString(R.string.report)));
            menuDialog.setOnItemClickListener(new BottomListDialog.ItemClickListener() {
                @Override
                public void onItemClick(String text, int positon) {
                    switch (positon) {
                        default:
                            if (UserManager.getInstance().isLoggedIn()) {
                                menuDialog.dismiss();
                                loadInitial();
                            } else {
                                startActivity(new Intent(getContext(), LoginNewActivity.class));
                            }
                            break;
                    }
                }
            });
        }
        menuDialog.show();
    }

    /**
     * Builds the free-text report dialog once, and sets the hint again on every show. Confirm
     * dismisses the dialog and then passes its typed text to reportUser.
     */
    private void showAvatar() {
        if (reportEditDialog == null) {
            reportEditDialog = new CenterEditDialog.Builder(getContext())
                    .negativeButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reportEditDialog.dismiss();
                        }
                    })
                    .positiveButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reportEditDialog.dismiss();
                            reportUser(reportEditDialog.getEditContent());
                        }
                    })
                    .title("举报")
                    .create();

        }
        reportEditDialog.setContentHint("请输入举报内容");
        reportEditDialog.show();
    }
    /**
     * Picking a type dismisses the list first, and the chosen item's title is what reportUser
     * receives.
     */
    private void loadInitial() {
        if (reportTypeDialog == null) {
            reportTypeDialog = new ReportTypeDialog(getContext());
            reportTypeDialog.setOnItemClickListener(new BottomListDialog.ItemClickListener() {
                @Override
                public void onItemClick(String title, int position) {
                    reportTypeDialog.dismiss();
                    //选“其他”时先输入举报内容
                    if ("其他".equals(title)) {
                        showAvatar();
                    } else {
                        reportUser(title);
                    }
                }
            });
        }
        reportTypeDialog.show();
    }

    private void reportUser(String content) {
        if (reportRequest == null) {
            reportRequest = new HttpReportUser();
        }
        // The uid of the shown page is set before each asynchronous post; only the success
        // callback is overridden here, which shows a confirmation toast.
        reportRequest.setData(uid);
        HttpFacade.postAsync(reportRequest, new MessageHttpCallback<BaseHttpResultBean>() {
            @Override
            public void onSuccess(BaseHttpResultBean bean) {
                ToastDialogs.showErrorToast(App.getApplication(), "举报成功", 0);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.LoginTypeEvent event) {
        // Any login-type change reloads the page through the parent's refresh.
        refresh();
    }
}
