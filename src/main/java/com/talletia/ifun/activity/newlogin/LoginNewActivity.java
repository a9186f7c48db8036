/*
 * Validates a phone and password, hashes the password with MD5 and posts the login, or fetches a
 * QQ or WeChat profile through the Umeng share SDK and posts that as a third-party login. Both
 * paths show a loading dialog and end in LoginCallback, which closes the dialog, stores the
 * account through saveLogin and closes the page. saveLogin is shared with RegisterActivity, which
 * logs in the same way after registering. onActivityResult must keep forwarding to UMShareAPI, or
 * the platform's authorization result never reaches the listener in thirdLogin.
 */
package com.talletia.ifun.activity.newlogin;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

import com.talletia.http.HttpFacade;
import com.talletia.http.MessageHttpCallback;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.BaseActivity;
import com.talletia.ifun.activity.ProtocolAndPrivacyActivity;
import com.talletia.ifun.bean.LoginBean;
import com.talletia.ifun.bean.UserInfoEntity;
import com.talletia.ifun.bean.httpobjs.HttpLogin;
import com.talletia.ifun.bean.httpobjs.HttpThirdLogin;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.manager.UserManager;
import com.talletia.util.CommonUtils;
import com.talletia.util.ShareAuthListener;
import com.talletia.util.StringUtils;
import com.talletia.util.push.PushServiceProxy;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sina.helper.MD5;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Login by phone and password (user/login) or by a third-party account (user/otherLogin).
 */
public class LoginNewActivity extends BaseActivity implements View.OnClickListener {
    private EditText phoneEdit;
    private EditText passwordEdit;

    @Override
    protected String getPageName() {
        return "登录界面";
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);
        phoneEdit = findView(R.id.login_new_phone_et);
        passwordEdit = findView(R.id.login_new_password_et);
        int[] ids = {R.id.login_new_back_tv, R.id.login_new_login_tv, R.id.login_new_register_tv,
                R.id.login_new_forget_tv, R.id.login_new_protocol_tv, R.id.login_new_qq_tv, R.id.login_new_wx_tv};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_new_back_tv:
                finish();
                break;
            case R.id.login_new_login_tv:
                login();
                break;
            case R.id.login_new_register_tv:
                startActivity(new Intent(this, RegisterActivity.class));
                // Registration replaces this screen, since RegisterActivity logs in by itself,
                // whereas the forgot-password flow leaves this screen open beneath it.
                finish();
                break;
            case R.id.login_new_forget_tv:
                RegisterActivity.startFindPassword(this);
                break;
            case R.id.login_new_protocol_tv:
                ProtocolAndPrivacyActivity.start(this, 0, "用户协议");
                break;
            case R.id.login_new_qq_tv:
                // The second argument is the user type sent to the server: "1" for QQ and "2" for
                // WeChat.
                thirdLogin(SHARE_MEDIA.QQ, "1");
                break;
            case R.id.login_new_wx_tv:
                thirdLogin(SHARE_MEDIA.WEIXIN, "2");
                break;
        }
    }

    private void login() {
        final String phone = phoneEdit.getText().toString().trim();
        // The password is not trimmed, so spaces count. The phone is checked first, and only the
        // first failing check shows a message.
        String password = passwordEdit.getText().toString();
        if (!StringUtils.isValidPhone(phone)) {
            showMessage(R.string.please_input_right_phonenum, 0);
        } else if (!StringUtils.isValidUsername(password)) {
            showMessage(R.string.password_not_ok, 0);
        } else {
            // Only this MD5 hex digest is sent, and it is later stored as the account's password;
            // the plain text goes no further.
            final String hashed = MD5.hexdigest(password);
            HttpLogin request = new HttpLogin();
            request.setData(phone, hashed);
            showDefaultLoading();
            HttpFacade.postAsync(request, new LoginCallback(UserManager.LoginType.PHONE, phone, hashed));
        }
    }

    private void thirdLogin(final SHARE_MEDIA platform, final String userType) {
        UMShareAPI.get(this).getPlatformInfo(this, platform, new ShareAuthListener() {
            @Override
            public void onComplete(SHARE_MEDIA media, int action, Map<String, String> data) {
                super.onComplete(media, action, data);
                HttpThirdLogin request = new HttpThirdLogin();
                // Fields are read from the map the platform returns, and a missing key gives null
                // for that field.
                request.setData(data.get("uid"), userType, data.get("accessToken"), data.get("gender"),
                        data.get("name"), data.get("iconurl"), CommonUtils.getImId());
                showDefaultLoading();
                // For a third-party login the platform uid is stored as the user name and the
                // password as null.
                HttpFacade.postAsync(request, new LoginCallback(UserManager.LoginType.THIRD, data.get("uid"), null));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the account the server answered with; UserManager tells the screens of the new login.
     */
    static void saveLogin(UserManager.LoginType type, String userName, String password, LoginBean bean) {
        // The token, refresh token and IM id go into the constructor, and the rest of the profile
        // is copied field by field from the reply.
        UserInfoEntity user = new UserInfoEntity(type, bean.token, bean.refreshToken, bean.IMid);
        user.uid = bean.uid;
        user.userName = userName;
        user.password = password;
        user.nickname = bean.nickName;
        user.avatarUrl = bean.headUrl;
        user.gender = bean.gender;
        user.birthday = bean.birthday;
        user.userAlias = bean.userAlias;
        user.bindedPhone = bean.bindedPhone;
        UserManager.getInstance().setUserInfo(user);
        // The remote-device screen reloads its list (ChooseDMRActivity): it showed the logged-out page.
        EventBus.getDefault().postSticky(new EventMessage.ClickEvent());
        // The server pushes to this alias, as the foreground token refresh sets it.
        PushServiceProxy.getInstance().addAlias(user.uid, "userid", null);
    }

    /**
     * Carries the login type, user name and stored password from the request through to saveLogin,
     * so the stored account records what was sent alongside what the server replied.
     */
    private class LoginCallback extends MessageHttpCallback<LoginBean> {
        private final UserManager.LoginType type;
        private final String userName, password;

        LoginCallback(UserManager.LoginType type, String userName, String password) {
            this.type = type;
            this.userName = userName;
            this.password = password;
        }

        @Override
        public void onFinish() {
            // Closes the loading dialog opened before posting, and onSuccess then stores the
            // account and finishes.
            dismissLoadingDialog();
        }

        @Override
        public void onSuccess(LoginBean bean) {
            saveLogin(type, userName, password, bean);
            ToastDialogs.showWhiteToast(LoginNewActivity.this, "登录成功");
            finish();
        }
    }
}
