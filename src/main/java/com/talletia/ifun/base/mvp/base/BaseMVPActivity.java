/*
 * Gives each activity a presenter of type P that exists from onCreate to onDestroy and holds the
 * activity as its view in between.
 */
package com.talletia.ifun.base.mvp.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.talletia.ifun.base.mvp.presenter.Presenter;

/**
 * Creates the presenter in onCreate and attaches this screen to it; detaches it in onDestroy.
 */
public abstract class BaseMVPActivity<P extends Presenter> extends FragmentActivity {
    protected P presenter;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast to P is unchecked; createPresenter may return null, and then nothing is
        // attached.
        presenter = (P) createPresenter();
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    protected abstract Presenter createPresenter();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.detachView();
            presenter = null;
        }
    }
}
