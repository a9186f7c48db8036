/*
 * Callback for a friends sync that logs the outcome and posts a sticky EventMessage.ClickEvent on
 * the default EventBus after success and after error alike, so subscribers refresh whatever the
 * result. Progress reports are ignored. The class also holds result-code and error-message
 * constants.
 */
package com.talletia.ifun.im;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.base.utils.Logger2;

public class FriendsUpdateCallback implements IWxCallback {

    @Override
    public void onSuccess(Object... arg0) {

        Logger2.debug("devlog", "friends update success " + System.currentTimeMillis());
        // Posting it as sticky keeps the event, so a subscriber that registers later still
        // receives it.
        org.greenrobot.eventbus.EventBus.getDefault().postSticky(
            new EventMessage.ClickEvent());
    }

    @Override
    public void onProgress(int arg0) {

    }

    @Override
    public void onError(int code, String message) {
        Logger2.debug("devlog", "friends update fialed " + code + message);
        org.greenrobot.eventbus.EventBus.getDefault().postSticky(
            new EventMessage.ClickEvent());
    }

    public static class ResultCodes {

        public static final int SYNC_DONE_CODE = 1000;
        public static final int SYNC_FAIL_CODE = 1001;
    }

    public static class ErrorMessages {

        public static final String contactServiceNullMessage = "ContactService is null.";
        public static final String tribeServiceNullMessage = "TribeService is null.";
    }

}
