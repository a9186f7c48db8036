package com.talletia.ifun.contract;

import com.talletia.ifun.base.mvp.BaseContract;

import java.io.Serializable;

/**
 * Bind-phone contract (same shape as PushContract): requestCode checks the phone and asks for a
 * code, bindPhone binds phone and password.
 */
public interface BindPhoneContract {

    interface Presenter {
        void requestCode(String phone);

        void bindPhone(String phone, String password, boolean verifySuccess);
    }

    interface View2 extends BaseContract.View2 {
        void onPhoneBound(Serializable object);

        void onPhoneAvailable(String phone, String templateId);

        void dismissDialog();

        boolean isReady();
    }
}
