package com.talletia.ifun.base.mvp.view;

import android.support.annotation.StringRes;

/**
 * What every MVP screen can show for its presenter.
 */
public interface View2 {
    void showLoading();

    void hideLoading();

    void showEmpty();

    void showError();

    void showMessage(String message, int duration);

    void showMessage(@StringRes int messageRes, int duration);
}
