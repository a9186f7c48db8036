/*
 * Fetches the current user's profile with HttpGetUserInfo and maps it onto the settings view,
 * masking the phone number. loadSettings caches the response in personalInfo, and saveSettings
 * reads that cache to pick a prompt about which accounts would be cancelled. saveSettings
 * therefore does nothing until a load has succeeded. The shown phone comes from UserManager when
 * the login type is PHONE and that number is non-empty; otherwise it comes from the fetched
 * profile.
 */
package com.talletia.ifun.presenter;

import android.text.TextUtils;

import com.talletia.http.HttpFacade;
import com.talletia.http.MessageHttpCallback;
import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.BasePresenter;
import com.talletia.ifun.base.utils.NetUtil;
import com.talletia.ifun.bean.PersonalInfoBean;
import com.talletia.ifun.bean.httpobjs.HttpGetUserInfo;
import com.talletia.ifun.contract.SettingsContract;
import com.talletia.ifun.manager.UserManager;

/**
 * 个人信息获取
 */
public class PersonalInfoPresenter extends BasePresenter<SettingsContract.View2> implements SettingsContract.Presenter {

    /**
     * Null until the first non-null profile response arrives. It is replaced on each later
     * successful load.
     */
    private PersonalInfoBean personalInfo;

    @Override
    public void loadSettings() {
        SettingsContract.View2 view = getView();
        if (view == null) {
            return;
        }
        if (!NetUtil.isNetworkAvailable(App.getApplication())) {
            view.showMessage(R.string.network_error_hint, 0);
            return;
        }
        // Assumes a logged-in user, since getUserInfo() is dereferenced without a check.
        String uid = UserManager.getInstance().getUserInfo().uid;
        HttpGetUserInfo httpGetUserInfo = new HttpGetUserInfo();
        httpGetUserInfo.setData(uid);
        HttpFacade.postAsync(httpGetUserInfo, new MessageHttpCallback<PersonalInfoBean>() {
            @Override
            public void onSuccess(PersonalInfoBean personalInfoBean) {
                showPersonalInfo(personalInfoBean);
            }

            public void showPersonalInfo(PersonalInfoBean personalInfo) {
                if (personalInfo == null) {
                    return;
                }
                // The profile is cached before the view check, so saveSettings still has data even
                // if the view detached during the request.
                PersonalInfoPresenter.this.personalInfo = personalInfo;
                SettingsContract.View2 view = getView();
                if (view == null) {
                    return;
                }
                UserManager.LoginType loginType = UserManager.getInstance().getLoginType();
                view.showEnabled(true);
                String bindedPhone = UserManager.getInstance().getUserInfo().bindedPhone;
                // 手机号中间四位以星号隐藏
                if (UserManager.LoginType.PHONE == loginType && !TextUtils.isEmpty(bindedPhone)) {
                    // For example, 13812345678 becomes 138****5678. A value with no run of eleven
                    // consecutive digits is shown unchanged.
                    view.showTitle(bindedPhone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"));
                    view.showVisible(true);
                } else {
                    // This fallback also covers a PHONE login whose UserManager number is empty.
                    if (TextUtils.isEmpty(personalInfo.bindedPhone)) {
                        view.showPhoneUnbound();
                        view.showVisible(false);
                    } else {
                        view.showTitle(personalInfo.bindedPhone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"));
                        view.showVisible(true);
                    }
                }
                // With neither a QQ nor a WeChat id, showProgress gets false and showVolume gets
                // 50. With either id, they get true and 0, and showAutoPlay then follows wx while
                // showNotify follows qq.
                if (TextUtils.isEmpty(personalInfo.qq) && TextUtils.isEmpty(personalInfo.wx)) {
                    view.showProgress(false);
                    view.showVolume(50);
                } else {
                    view.showProgress(true);
                    view.showVolume(0);
                    view.showAutoPlay(!TextUtils.isEmpty(personalInfo.wx));
                    view.showNotify(!TextUtils.isEmpty(personalInfo.qq));
                }
                view.showVibrate(true);
            }
        });
    }

    @Override
    public void saveSettings() {
        if (personalInfo != null) {
            String phoneNum = UserManager.getInstance().getLoginType() == UserManager.LoginType.PHONE ? UserManager.getInstance().getUserInfo
                    ().bindedPhone : personalInfo.bindedPhone;
            String phoneNumTip;
            // Without a phone: no QQ or WeChat id gives an empty prompt, only QQ gives the QQ
            // prompt, only WeChat gives the WeChat prompt, and both give the third-party prompt.
            // With a phone: no third-party id asks about the phone account alone; otherwise the
            // prompt warns that both will be cancelled together.
            if (TextUtils.isEmpty(phoneNum)) {
                phoneNumTip = TextUtils.isEmpty(personalInfo.wx) && TextUtils.isEmpty(personalInfo.qq) ?
                        "" : TextUtils.isEmpty(personalInfo.wx) ? "是否申请解除QQ账号?" : TextUtils
                        .isEmpty(personalInfo.qq) ? "是否申请解除微信账号?" : "是否申请解除第三方账号?";
            } else {
                phoneNumTip = TextUtils.isEmpty(personalInfo.wx) && TextUtils.isEmpty(personalInfo.qq) ?
                        "是否申请注销手机账号?" : "手机号和第三方账号将一键注销哦!";
            }
            SettingsContract.View2 view = getView();
            if (view != null) {
                view.showName(phoneNumTip);
            }
        }
    }
}
