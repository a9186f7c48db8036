package com.talletia.ifun.contract;

import com.talletia.ifun.base.mvp.BaseContract;

import java.io.Serializable;

/**
 * Bind-phone contract (same shape as PushContract): sendPush checks the phone and asks for a code,
 * sendPushTo binds phone and password.
 */
public interface BindPhoneContract {

    interface Presenter {
        void sendPush(String phone);

        void sendPushTo(String phone, String password, boolean verifySuccess);
    }

    interface View2 extends BaseContract.View2 {
        void showPush(Serializable object);

        void showResult(String phone, String templateId);

        void dismissDialog();

        boolean isReady();
    }
}
