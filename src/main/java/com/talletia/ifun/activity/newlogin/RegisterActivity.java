/*
 * One form serves both registration and password reset. The findPassword extra, read once in
 * onCreate, swaps the title and button text and hides the protocol link. submit validates the
 * phone and password the same way as the login screen and MD5-hashes the password. Reset posts the
 * new hash and closes on success, while registration chains into login so the new account is
 * stored through LoginNewActivity.saveLogin.
 */
package com.talletia.ifun.activity.newlogin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpFacade;
import com.talletia.http.MessageHttpCallback;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.BaseActivity;
import com.talletia.ifun.activity.ProtocolAndPrivacyActivity;
import com.talletia.ifun.bean.LoginBean;
import com.talletia.ifun.bean.RegistBean;
import com.talletia.ifun.bean.httpobjs.HttpFindPassword;
import com.talletia.ifun.bean.httpobjs.HttpLogin;
import com.talletia.ifun.bean.httpobjs.HttpRegister;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.manager.UserManager;
import com.talletia.util.CommonUtils;
import com.talletia.util.StringUtils;
import com.umeng.socialize.sina.helper.MD5;

/**
 * Registers a phone account (user/register, then user/login), or with the "findPassword" extra
 * sets a new password for it (user/setPassword).
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private EditText phoneEdit;
    private EditText passwordEdit;
    /**
     * False unless the page was launched through startFindPassword.
     */
    private boolean findPassword;

    public static void startFindPassword(Context context) {
        context.startActivity(new Intent(context, RegisterActivity.class).putExtra("findPassword", true));
    }

    @Override
    protected String getPageName() {
        return "注册界面";
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // An absent extra gives false, so a plain start opens registration.
        findPassword = getIntent().getBooleanExtra("findPassword", false);
        phoneEdit = findView(R.id.register_phone_et);
        passwordEdit = findView(R.id.register_password_et);
        ((TextView) findView(R.id.register_title_tv)).setText(findPassword ? "找回密码" : "注册");
        ((TextView) findView(R.id.register_submit_tv)).setText(findPassword ? "确定" : "注册");
        findViewById(R.id.register_protocol_tv).setVisibility(findPassword ? View.GONE : View.VISIBLE);
        findViewById(R.id.register_back_tv).setOnClickListener(this);
        findViewById(R.id.register_submit_tv).setOnClickListener(this);
        findViewById(R.id.register_protocol_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_back_tv:
                finish();
                break;
            case R.id.register_protocol_tv:
                ProtocolAndPrivacyActivity.start(this, 0, "用户协议");
                break;
            case R.id.register_submit_tv:
                submit();
                break;
        }
    }

    private void submit() {
        final String phone = phoneEdit.getText().toString().trim();
        // Not trimmed, so leading or trailing spaces become part of the password that is hashed.
        String password = passwordEdit.getText().toString();
        if (!StringUtils.isValidPhone(phone)) {
            showMessage(R.string.please_input_right_phonenum, 0);
            return;
        }
        if (!StringUtils.isValidUsername(password)) {
            showMessage(R.string.password_not_ok, 0);
            return;
        }
        final String hashed = MD5.hexdigest(password);
        // One loading dialog covers the whole chain. In reset mode onFinish closes it. In register
        // mode a failure closes it, and on success it stays up through the login call, whose
        // onFinish closes it.
        showDefaultLoading();
        if (findPassword) {
            HttpFindPassword request = new HttpFindPassword();
            // This request takes the hash first and the phone second, the reverse of HttpLogin's
            // order.
            request.setData(hashed, phone);
            HttpFacade.postAsync(request, new MessageHttpCallback<BaseHttpResultBean>() {
                @Override
                public void onFinish() {
                    dismissLoadingDialog();
                }

                @Override
                public void onSuccess(BaseHttpResultBean result) {
                    ToastDialogs.showWhiteToast(RegisterActivity.this, "密码设置成功，请登录");
                    // finish returns to the screen that opened the reset.
                    finish();
                }
            });
        } else {
            HttpRegister request = new HttpRegister();
            request.setData(phone, "0", hashed, CommonUtils.getImId());
            HttpFacade.postAsync(request, new MessageHttpCallback<RegistBean>() {
                @Override
                public void onFailure(int code, java.io.IOException e, String info) {
                    dismissLoadingDialog();
                    super.onFailure(code, e, info);
                }

                @Override
                public void onSuccess(RegistBean result) {
                    // Logs in with the same phone and hash that were just registered.
                    login(phone, hashed);
                }
            });
        }
    }

    private void login(final String phone, final String hashed) {
        HttpLogin request = new HttpLogin();
        request.setData(phone, hashed);
        HttpFacade.postAsync(request, new MessageHttpCallback<LoginBean>() {
            @Override
            public void onFinish() {
                dismissLoadingDialog();
            }

            @Override
            public void onSuccess(LoginBean bean) {
                // Stores the hash as the password, the same way the phone login does.
                LoginNewActivity.saveLogin(UserManager.LoginType.PHONE, phone, hashed, bean);
                ToastDialogs.showWhiteToast(RegisterActivity.this, "注册成功");
                finish();
            }
        });
    }
}
