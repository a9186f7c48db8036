/*
 * Callback base whose default failure handling shows the failure message as a white toast and
 * skips null or empty messages; subclasses override onFailure to change this.
 */
package com.talletia.http;

import android.text.TextUtils;

import com.talletia.ifun.application.App;
import com.talletia.ifun.im.ToastDialogs;

import java.io.IOException;

public abstract class MessageHttpCallback<T extends BaseHttpResultBean> extends HttpCallback<T> {
    @Override
    public void onFailure(int code, IOException e, String info) {
        if (!TextUtils.isEmpty(info)) {
            ToastDialogs.showWhiteToast(App.getApplication(), info);
        }
    }
}
