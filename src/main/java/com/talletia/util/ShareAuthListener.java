/*
 * Tracks one authorization round of the social SDK: onStart sets both public flags true, and
 * completion, error and cancel each clear both and show a toast with the outcome.
 */
package com.talletia.util;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.talletia.ifun.application.App;
import com.talletia.ifun.im.ToastDialogs;

import java.util.Map;

/**
 * 授权回调监听器，设置加载状态并提示授权结果
 */
public class ShareAuthListener implements UMAuthListener {

    /**
     * Both flags are always set together, so callers can read either to tell whether authorization
     * is still running.
     */
    public boolean loading;
    public boolean authorizing;

    @Override
    public void onStart(SHARE_MEDIA share_media) {
        loading = true;
        authorizing = true;
        ToastDialogs.showCustomToast(App.getApplication(), "正在登陆中...", 0);
    }

    @Override
    public void onComplete(SHARE_MEDIA platform, int i, Map<String, String> map) {
        loading = false;
        authorizing = false;

        ToastDialogs.showCustomToast(App.getApplication(), "授权成功", 0);
    }

    @Override
    public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
        loading = false;
        authorizing = false;

        ToastDialogs.showCustomToast(App.getApplication(), "授权失败", 0);
    }

    @Override
    public void onCancel(SHARE_MEDIA share_media, int i) {
        loading = false;
        authorizing = false;
        ToastDialogs.showCustomToast(App.getApplication(), "取消授权", 0);
    }
}
