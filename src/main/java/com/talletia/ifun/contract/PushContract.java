package com.talletia.ifun.contract;

import com.talletia.ifun.base.mvp.BaseContract;

import java.io.Serializable;

/**
 * Bind-phone contract that BindPhonePresenter implements (same methods as BindPhoneContract).
 * onPhoneBound accepts any Serializable, so the caller picks the concrete payload type.
 */
public interface PushContract {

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
