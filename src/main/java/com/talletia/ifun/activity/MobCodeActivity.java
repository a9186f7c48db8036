/*
 * Runs one resend countdown per screen on a main-thread handler: a sent code resets countDown to
 * 60 and reports it, and each later tick reports one less until 0. Subclasses receive the outcomes
 * of sending and checking a code through the five abstract hooks, which are skipped once the
 * screen is finishing.
 */
package com.talletia.ifun.activity;

import android.os.Handler;
import android.os.Looper;

import com.talletia.ifun.base.mvp.presenter.Presenter;

import sms.SmsCodeClient;

/**
 * Screen that verifies an SMS code: requests and checks it through the SMS-code SDK (SmsCodeClient), answering
 * on the main thread; once a code is sent, the resend countdown ticks each second from 60 to 0.
 */
public abstract class MobCodeActivity extends BaseViewActivity<Presenter> {
    private static final int COUNTDOWN = 60;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean codeRequired;
    private int countDown;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The count drops before it is reported, so the first tick after 60 reports 59, and
            // the sixtieth tick reports 0 and posts no further tick.
            onCountdownTick(--countDown);
            if (countDown > 0) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    protected void setCodeRequired(boolean codeRequired) {
        this.codeRequired = codeRequired;
    }

    protected boolean isCodeRequired() {
        return codeRequired;
    }

    /** Requests a code for phone with the given message template. */
    protected void showResult(String phone, String templateId) {
        SmsCodeClient.sendCode(phone, templateId, error -> {
            if (isFinishing()) {
                return;
            }
            if (error != null) {
                onSendError(error);
                return;
            }
            onCodeSent();
            // A resend cancels any running chain first, so two chains never decrement the same
            // counter.
            handler.removeCallbacks(tick);
            countDown = COUNTDOWN;
            onCountdownTick(countDown);
            handler.postDelayed(tick, 1000);
        });
    }

    protected void submitVerifyCode(String phone, String code) {
        SmsCodeClient.verifyCode(phone, code, error -> {
            if (isFinishing()) {
                return;
            }
            if (error == null) {
                onVerifySuccess();
            } else {
                onVerifyError(error);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the tick so that it does not call hooks on a destroyed screen.
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    protected abstract void onCodeSent();

    protected abstract void onSendError(String error);

    protected abstract void onVerifySuccess();

    protected abstract void onVerifyError(String error);

    protected abstract void onCountdownTick(int countDown);
}
