/*
 * Extends the plain fragment base with a presenter tied to the fragment's create and destroy
 * lifecycle. It answers View2 calls with the base's loading dialog and a custom toast. Subclasses
 * supply the presenter, and returning null skips attaching.
 */
package com.talletia.ifun.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.talletia.ifun.base.mvp.presenter.Presenter;
import com.talletia.ifun.base.mvp.view.View2;
import com.talletia.ifun.im.ToastDialogs;

/**
 * MVP fragment: the simple BaseFragment plus a presenter attached from onCreate to onDestroy, and
 * the View2 answers of BaseCoreActivity.
 */
public abstract class BaseFragment extends com.talletia.ifun.fragment.BaseFragment implements View2 {
    protected Presenter presenter;

    protected abstract Presenter createPresenter();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate, so the presenter is attached before the fragment's view is
        // built.
        presenter = createPresenter();
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.detachView();
            // Clearing the field after detaching keeps later code in this fragment from calling a
            // detached presenter.
            presenter = null;
        }
    }

    @Override
    public void showLoading() {
        showDefaultLoading();
    }

    @Override
    public void hideLoading() {
        dismissLoading();
    }

    /**
     * Empty and error states show nothing here; subclasses override these to display them.
     */
    @Override
    public void showEmpty() {
    }

    @Override
    public void showError() {
    }

    @Override
    public void showMessage(String message, int duration) {
        ToastDialogs.showCustomToast(getContext(), message, duration);
    }

    @Override
    public void showMessage(@StringRes int messageRes, int duration) {
        ToastDialogs.showCustomToast(getContext(), getString(messageRes), duration);
    }
}
