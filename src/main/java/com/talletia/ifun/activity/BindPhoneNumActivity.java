/*
 * Screen that attaches a phone number and password to the current account. Tapping get-code asks
 * BindPhonePresenter to check the number. When the presenter reports the number free,
 * onPhoneAvailable sends an SMS code through MobCodeActivity, whose countdown then drives the
 * get-code label. Submit hands the number, the password and the verified flag to the presenter,
 * and a successful bind writes the new number into the stored user info.
 */
package com.talletia.ifun.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.ifun.base.mvp.presenter.Presenter;
import com.talletia.ifun.bean.UserInfoEntity;
import com.talletia.ifun.contract.BindPhoneContract;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.presenter.BindPhonePresenter;

import java.io.Serializable;

/**
 * Binds a phone number and password to a third-party account (BindPhonePresenter).
 */
public class BindPhoneNumActivity extends MobCodeActivity implements BindPhoneContract.View2, View.OnClickListener {
    private EditText phoneEdit;
    private EditText passwordEdit;
    private EditText codeEdit;
    private TextView getCodeText;
    /**
     * Set by the asynchronous SMS-code check: true after onVerifySuccess, false after
     * onVerifyError, and false before any check.
     */
    private boolean codeVerified;

    @Override
    protected Presenter createPresenter() {
        // The base keeps this in its presenter field, which onClick casts back to
        // BindPhonePresenter.
        return new BindPhonePresenter();
    }

    @Override
    protected String getPageName() {
        return "绑定手机号界面";
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        phoneEdit = findView(R.id.bind_phone_phone_et);
        passwordEdit = findView(R.id.bind_phone_password_et);
        codeEdit = findView(R.id.bind_phone_code_et);
        getCodeText = findView(R.id.bind_phone_get_code_tv);
        getCodeText.setOnClickListener(this);
        findViewById(R.id.bind_phone_back_tv).setOnClickListener(this);
        findViewById(R.id.bind_phone_submit_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bind_phone_back_tv:
                finish();
                break;
            case R.id.bind_phone_get_code_tv:
                ((BindPhonePresenter) presenter).requestCode(phoneEdit.getText().toString().trim());
                break;
            case R.id.bind_phone_submit_tv:
                // The typed code is sent for checking only when a code is required and has not yet
                // been accepted; the result arrives later through onVerifySuccess or
                // onVerifyError.
                if (isCodeRequired() && !codeVerified) {
                    submitVerifyCode(phoneEdit.getText().toString().trim(), codeEdit.getText().toString());
                }
                ((BindPhonePresenter) presenter).bindPhone(phoneEdit.getText().toString().trim(),
                        passwordEdit.getText().toString(), codeVerified);
                break;
        }
    }

    /** Bound: the account now has this phone. */
    @Override
    public void onPhoneBound(Serializable object) {
        UserInfoEntity user = UserManager.getInstance().getUserInfo();
        if (user != null) {
            // The number is read from the field again, so it is the value shown when the answer
            // arrives.
            user.bindedPhone = phoneEdit.getText().toString().trim();
            UserManager.getInstance().setUserInfo(user);
        }
    }

    /** The phone is free: ask for its code. */
    @Override
    public void onPhoneAvailable(String phone, String templateId) {
        // showResult in MobCodeActivity requests the SMS with this template and starts the
        // 60-second countdown once the code is sent.
        super.showResult(phone, templateId);
    }

    @Override
    public boolean isReady() {
        return isCodeRequired();
    }

    @Override
    protected void onCodeSent() {
        showMessage("验证码发送成功", 0);
    }

    @Override
    protected void onSendError(String error) {
        showMessage("验证码发送失败", 0);
    }

    @Override
    protected void onVerifySuccess() {
        codeVerified = true;
    }

    @Override
    protected void onVerifyError(String error) {
        codeVerified = false;
    }

    @Override
    protected void onCountdownTick(int countDown) {
        // The label is disabled while counting. For example, 42 shows "42s" and stays disabled,
        // while 0 re-enables it and restores the get text.
        getCodeText.setEnabled(countDown == 0);
        getCodeText.setText(countDown == 0 ? "获取" : countDown + "s");
    }
}
