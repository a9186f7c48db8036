/*
 * When the QQ feature check fails, tells the attached view's user with a toast.
 */
package com.talletia.ifun.presenter;

import com.talletia.ifun.base.BasePresenter;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.view.MvpView;
import com.talletia.util.CommonUtils;

/**
 * Feedback screen: joins the users' QQ group through the QQ app.
 */
public class FeedBackPresenter<V extends MvpView> extends BasePresenter<V> implements MvpPresenter<V> {

    public void addQqGroup() {
        V view = getView();
        // The toast shows only when a view is attached and CommonUtils.isFeatureEnabled reports
        // false for its context. In every other case nothing happens.
        if (view != null && !CommonUtils.isFeatureEnabled(view.getActivityContext())) {
            ToastDialogs.showWhiteToast(view.getActivityContext(), "未安装手机QQ或安装的版本不支持");
        }
    }
}
