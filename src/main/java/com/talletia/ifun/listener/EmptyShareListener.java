/*
 * Implements all four Umeng UMShareListener callbacks as no-ops, so a subclass overrides only the
 * share outcomes it needs; onError drops the Throwable unless it is overridden.
 */
package com.talletia.ifun.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * 友盟分享回调空实现
 */
public class EmptyShareListener implements com.umeng.socialize.UMShareListener {
    @Override
    public void onStart(SHARE_MEDIA platform) {

    }

    @Override
    public void onResult(SHARE_MEDIA platform) {

    }

    @Override
    public void onError(SHARE_MEDIA platform, Throwable t) {

    }

    @Override
    public void onCancel(SHARE_MEDIA platform) {
    }
}
