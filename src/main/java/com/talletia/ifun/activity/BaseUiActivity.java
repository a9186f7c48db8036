/*
 * Base for screens that have no presenter: createPresenter returns null, and onCreate calls
 * initStatusBar right after the parent's setup so subclasses can style the status bar there.
 */
package com.talletia.ifun.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.talletia.ifun.base.mvp.presenter.Presenter;

/**
 * Screen without a presenter; subclasses may style the status bar in initStatusBar.
 */
public abstract class BaseUiActivity extends BaseViewActivity<Presenter> {

    @Override
    protected Presenter createPresenter() {
        return null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initStatusBar();
    }

    /**
     * Empty by default; it runs once per onCreate, after super.onCreate.
     */
    protected void initStatusBar() {
    }

    public void finishIfNotFinishing() {
        dismissDialog();
    }
}
