/*
 * Lets the signed-in user set a new password after proving control of the bound phone with a code.
 * The phone comes from UserManager's cached user and cannot be edited. MobCodeActivity drives the
 * flow through the overridden callbacks: verification success or failure sets codeVerified, and
 * the countdown ticks update the get-code button. The submit path checks password format, then the
 * code, then the cached user, and posts HttpChangePassword. On success it stores the new hash back
 * in UserManager.
 */
package com.talletia.ifun.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.socialize.sina.helper.MD5;
import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpFacade;
import com.talletia.http.MessageHttpCallback;
import com.talletia.ifun.R;
import com.talletia.ifun.base.mvp.presenter.Presenter;
import com.talletia.ifun.bean.UserInfoEntity;
import com.talletia.ifun.bean.httpobjs.HttpChangePassword;
import com.talletia.ifun.contract.CommentContract;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.presenter.ChangePasswordPresenter;
import com.talletia.ifun.view.CommonTitleView;
import com.talletia.ifun.view.PhoneEditText;
import com.talletia.util.SimpleTextWatcher;
import com.talletia.util.StringUtils;

public class ChangePasswordActivity extends MobCodeActivity implements View.OnClickListener, CommentContract.View2 {
    private CommonTitleView titleView;
    private PhoneEditText phoneEdit;
    private EditText passwordEdit;
    private EditText codeEdit;
    private TextView getCodeText;
    private ImageView passwordVisibleImage;
    private TextView finishText;
    private boolean passwordVisible = false;
    /**
     * Written only by the verify callbacks; submitPasswordChange reads it while the code is
     * required.
     */
    private boolean codeVerified;

    private TextWatcher codeWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // 达到4位后，自动校验
            if (codeEdit.getText().length() >= 4) {
                submitVerifyCode(phoneEdit.getPhone(), codeEdit.getText().toString());
            }
        }
    };

    @Override
    protected Presenter createPresenter() {
        return newPresenter();
    }

    @Override
    protected String getPageName() {
        return "修改登录密码界面";
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);
        // Turns on the code gate, so in submitPasswordChange the branch needs codeVerified unless
        // isCodeRequired reports false.
        setCodeRequired(true);
        initViews();
    }

    protected ChangePasswordPresenter newPresenter(){
        return new ChangePasswordPresenter();
    }

    @Override
    protected void onCodeSent() {
        ToastDialogs.showWhiteToast(this, "验证码发送成功");
    }

    @Override
    protected void onSendError(String error) {
        ToastDialogs.showWhiteToast(this, "验证码发送失败");
    }

    @Override
    protected void onVerifySuccess() {

        ToastDialogs.showWhiteToast(this, "验证成功");
        codeVerified = true;
    }

    @Override
    protected void onVerifyError(String error) {
        ToastDialogs.showWhiteToast(this, "验证码错误");
        codeVerified = false;
        codeEdit.setText("");
    }

    private void initViews() {
        titleView = findView(R.id.activity_find_password_title_view);
        titleView.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
        titleView.setTitle(getResources().getString(R.string.change_password));
        phoneEdit = findView(R.id.activity_find_password_phone_edit);
        passwordEdit = findView(R.id.activity_find_password_password_edit);
        codeEdit = findView(R.id.activity_find_password_code_edit);
        codeEdit.addTextChangedListener(codeWatcher);
        passwordVisibleImage = findView(R.id.activity_find_password_password_visible_image);
        passwordVisibleImage.setOnClickListener(this);
        finishText = findView(R.id.activity_find_password_finish_tv);
        finishText.setOnClickListener(this);
        getCodeText = findView(R.id.activity_find_password_get_code_tv);
        getCodeText.setOnClickListener(this);

        // The phone field is locked; it holds the bound phone when a cached user exists and stays
        // empty otherwise.
        phoneEdit.setEnabled(false);

        UserInfoEntity user = UserManager.getInstance().getUserInfo();
        if (user != null) {
            phoneEdit.setText(user.bindedPhone);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_find_password_get_code_tv:
                // The phone is read from the locked field and passed with a fixed second argument.
                // The outcome arrives through onCodeSent or onSendError and the countdown ticks.
                showResult(phoneEdit.getPhone(), "10085029");
                break;
            case R.id.activity_find_password_password_visible_image:
                setPasswordVisible(!passwordVisible);
                break;
            case R.id.activity_find_password_finish_tv:
                submitPasswordChange();
                break;
        }
    }

    private void submitPasswordChange() {
        String password = passwordEdit.getText().toString();
        // The format check comes first, so a bad password is reported even when the code is
        // already verified.
        if (!StringUtils.isValidUsername(password)) {
            ToastDialogs.showWhiteToast(this, getResources().getString(R.string.password_not_ok));
        } else if (!isCodeRequired() || codeVerified) {
            UserInfoEntity userInfoEntity = UserManager.getInstance().getUserInfo();
            if (userInfoEntity == null) {
                ToastDialogs.showWhiteToast(this, "无法获取用户信息，请重新登录后再试");
                return;
            }
            // Only the digest of the new password is sent. It is final so the success callback can
            // store the same value.
            final String hashed = MD5.hexdigest(password);
            HttpChangePassword httpBody = new HttpChangePassword();
            // The cached user's stored password goes in as the first value and the new digest as
            // the second.
            httpBody.setData(userInfoEntity.password, hashed);
            // Paired with hideLoading in onFinish.
            showLoading();

            HttpFacade.postAsync(httpBody, new MessageHttpCallback<BaseHttpResultBean>() {
                @Override
                public void onFinish() {
                    hideLoading();
                }

                @Override
                public void onSuccess(BaseHttpResultBean body) {
                    // The user is read again here rather than reusing the outer local, so the
                    // cache gets the new digest. A later change then sends this digest as the
                    // stored password.
                    UserInfoEntity userInfoEntity = UserManager.getInstance().getUserInfo();
                    userInfoEntity.password = hashed;
                    UserManager.getInstance().setUserInfo(userInfoEntity);
                    ToastDialogs.showWhiteToast(ChangePasswordActivity.this, "密码修改成功");
                    finish();
                }
            });
        } else {
            ToastDialogs.showWhiteToast(this, "验证码不正确");
        }
    }

    private void setPasswordVisible(boolean passwordVisible) {
        this.passwordVisible = passwordVisible;
        if (this.passwordVisible) {
            passwordVisibleImage.setImageResource(R.drawable.weex_icon_eye_sel);
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            passwordVisibleImage.setImageResource(R.drawable.weex_icon_eye_nor);
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Switching the transformation method resets the cursor, so it is put back at the end of
        // the text.
        passwordEdit.setSelection(passwordEdit.getText().toString().length());
    }

    @Override
    protected void onCountdownTick(int countDown) {
        // A tick of 0 ends the countdown and re-enables the button. Any other value, say 5, shows
        // "5s" with the button disabled.
        if (countDown == 0) {
            getCodeText.setEnabled(true);
            getCodeText.setText("获取");
        } else {
            getCodeText.setEnabled(false);
            getCodeText.setText(countDown + "s");
        }

    }

    @Override
    protected void onDestroy() {
        // Detaches the watcher added in initViews so clearing or destroying the field triggers no
        // further verification.
        codeEdit.removeTextChangedListener(codeWatcher);
        super.onDestroy();
    }
}
