package com.talletia.ifun.activity;

import com.talletia.ifun.base.mvp.presenter.Presenter;

/**
 * Screen that verifies an SMS code. No SMS code service is reachable (the app's backend has no
 * such endpoint), so requests are answered as an unavailable service would answer them.
 */
public abstract class MobCodeActivity extends BaseViewActivity<Presenter> {
    private static final String NO_SERVICE = "SMS code service unavailable";
    private boolean codeRequired;

    protected void setCodeRequired(boolean codeRequired) {
        this.codeRequired = codeRequired;
    }

    protected boolean isCodeRequired() {
        return codeRequired;
    }

    /** Requests a code for phone with the given message template. */
    protected void showResult(String phone, String templateId) {
        onSendError(NO_SERVICE);
    }

    protected void submitVerifyCode(String phone, String code) {
        onVerifyError(NO_SERVICE);
    }

    protected abstract void onCodeSent();

    protected abstract void onSendError(String error);

    protected abstract void onVerifySuccess();

    protected abstract void onVerifyError(String error);

    protected abstract void onCountdownTick(int countDown);
}
