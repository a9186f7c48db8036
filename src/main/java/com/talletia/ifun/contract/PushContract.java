package com.talletia.ifun.contract;

import com.talletia.ifun.base.mvp.BaseContract;

import java.io.Serializable;

/**
 * Push contract. showPush accepts any Serializable, so the caller picks the concrete payload type.
 */
public interface PushContract {

    interface Presenter {
        void sendPush(String msgTitle);

        void sendPushTo(String serviceId, String msgTitle, boolean waitRet);
    }

    interface View2 extends BaseContract.View2 {
        void showPush(Serializable object);

        void showResult(String action, String result);

        void dismissDialog();

        boolean isReady();

    }
}
