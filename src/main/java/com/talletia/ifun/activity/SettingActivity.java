/*
 * Builds the settings page and wires every row to one click handler. On each resume it shows the
 * account block only to a logged-in user and asks PersonalInfoPresenter to load that user's
 * settings. The presenter answers through the SettingsContract.View2 callbacks below, which fill
 * the phone, QQ and WeChat rows and record whether a phone is bound. That flag decides whether
 * tapping the phone row opens binding, and the cancel-account row asks the presenter first and
 * continues in showName. Logout tells the server, then clears the local account whatever the
 * answer.
 */
package com.talletia.ifun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpFacade;
import com.talletia.http.HttpCallback;
import com.talletia.ifun.R;
import com.talletia.ifun.base.mvp.presenter.Presenter;
import com.talletia.ifun.bean.httpobjs.HttpLogout;
import com.talletia.ifun.contract.SettingsContract;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.presenter.PersonalInfoPresenter;
import com.talletia.ifun.view.IOSDialog;

import java.io.IOException;

/**
 * Account settings from MineFragment: bound phone and third-party accounts (PersonalInfoPresenter),
 * password, cancel account, feedback, FAQ, about, protocols and logout.
 */
public class SettingActivity extends BaseViewActivity<Presenter> implements SettingsContract.View2, View.OnClickListener {
    private TextView phoneText;
    private TextView qqText;
    private TextView wxText;
    private View changePasswordRow;
    /**
     * Set only by showVisible, so it is false until the presenter has answered, and while it is
     * true a tap on the phone row does nothing.
     */
    private boolean phoneBound;
    /**
     * Kept in a field so the dialog's own button listeners can dismiss it; it is assigned before
     * show, so it is set by the time any button is clicked.
     */
    private IOSDialog cancelDialog;

    @Override
    protected Presenter createPresenter() {
        // The presenter is cast back to PersonalInfoPresenter wherever settings are loaded or the
        // cancel-account check is asked for, so this must stay that type.
        return new PersonalInfoPresenter();
    }

    @Override
    protected String getPageName() {
        return "设置界面";
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        phoneText = findView(R.id.setting_phone_tv);
        qqText = findView(R.id.setting_qq_tv);
        wxText = findView(R.id.setting_wx_tv);
        changePasswordRow = findView(R.id.setting_change_password_tv);
        // Each id here must exist in activity_setting, or findViewById returns null and setting
        // the listener throws.
        int[] ids = {R.id.setting_back_tv, R.id.setting_phone_tv, R.id.setting_change_password_tv, R.id.setting_cancel_account_tv,
                R.id.setting_feedback_tv, R.id.setting_faq_tv, R.id.setting_about_tv, R.id.setting_protocol_tv,
                R.id.setting_privacy_tv, R.id.setting_logout_tv};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so coming back from the binding, password or cancel-account
        // pages re-reads the login state and the bound accounts.
        boolean loggedIn = UserManager.getInstance().isLoggedIn();
        findViewById(R.id.setting_account_ll).setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        if (loggedIn) {
            ((PersonalInfoPresenter) presenter).loadSettings();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_back_tv:
                finish();
                break;
            case R.id.setting_phone_tv:
                if (!phoneBound) {
                    startActivity(new Intent(this, BindPhoneNumActivity.class));
                }
                break;
            case R.id.setting_change_password_tv:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            case R.id.setting_cancel_account_tv:
                ((PersonalInfoPresenter) presenter).saveSettings();
                break;
            case R.id.setting_feedback_tv:
                startActivity(new Intent(this, FeedBackNewActivity.class));
                break;
            case R.id.setting_faq_tv:
                startActivity(new Intent(this, FQAActivity.class));
                break;
            case R.id.setting_about_tv:
                startActivity(new Intent(this, AboutUsActivity.class));
                break;
            case R.id.setting_protocol_tv:
                ProtocolAndPrivacyActivity.start(this, 0, "用户协议");
                break;
            case R.id.setting_privacy_tv:
                ProtocolAndPrivacyActivity.start(this, 1, "隐私政策");
                break;
            case R.id.setting_logout_tv:
                logout();
                break;
        }
    }

    private void logout() {
        // The loading dialog opened here is closed in onFinish below, together with the local
        // logout and closing the page.
        showDefaultLoading();
        HttpFacade.postAsync(new HttpLogout(), new HttpCallback<BaseHttpResultBean>() {
            @Override
            public void onFinish() {
                dismissLoadingDialog();
                // The account is left here even when the server could not be told.
                UserManager.getInstance().logout();
                finish();
            }

            @Override
            public void onSuccess(BaseHttpResultBean result) {
            }

            @Override
            public void onFailure(int code, @Nullable IOException e, String message) {
            }
        });
    }

    /** The cancel-account prompt from saveSettings; without one the page opens at once. */
    @Override
    public void showName(String tip) {
        if (TextUtils.isEmpty(tip)) {
            startActivity(new Intent(this, CancelAccountActivity.class));
            return;
        }
        // Continue closes the dialog and opens CancelAccountActivity, while Cancel only closes it
        // and the user stays on this page.
        cancelDialog = new IOSDialog.Builder(this).setTitle("注销账号").setContent(tip)
                .setPositiveButton("继续", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelDialog.dismiss();
                        startActivity(new Intent(SettingActivity.this, CancelAccountActivity.class));
                    }
                })
                .setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelDialog.dismiss();
                    }
                }).build();
        cancelDialog.show();
    }

    /** The bound phone, masked. */
    @Override
    public void showTitle(String phone) {
        // The phone text is shown exactly as the presenter gives it, after a fixed label.
        phoneText.setText("手机号  " + phone);
    }

    public void showPhoneUnbound() {
        phoneText.setText("手机号  未绑定，点击绑定");
    }

    /** Whether a phone is bound: only then can its password be changed. */
    @Override
    public void showVisible(boolean visible) {
        phoneBound = visible;
        // The row is hidden rather than disabled, so a user with no bound phone sees no password
        // row at all.
        changePasswordRow.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Whether any third-party account is bound. */
    @Override
    public void showProgress(boolean show) {
        // One flag shows or hides both the QQ and WeChat rows together, while their texts come
        // from showNotify and showAutoPlay.
        qqText.setVisibility(show ? View.VISIBLE : View.GONE);
        wxText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showAutoPlay(boolean wxBound) {
        wxText.setText(wxBound ? "微信  已绑定" : "微信  未绑定");
    }

    @Override
    public void showNotify(boolean qqBound) {
        qqText.setText(qqBound ? "QQ  已绑定" : "QQ  未绑定");
    }

    @Override
    public void showVolume(int volumeLevel) {
    }

    @Override
    public void showEnabled(boolean enabled) {
    }

    @Override
    public void showLoading2() {
    }

    @Override
    public void showVibrate(boolean vibrate) {
    }
}
