package com.talletia.ifun.base;

import com.talletia.ifun.base.mvp.presenter.Presenter;

/**
 * Holds the attached view; getView() is null once the screen has detached.
 */
public class BasePresenter<V> implements Presenter {
    private V view;

    @SuppressWarnings("unchecked")
    @Override
    public void attachView(Object view) {
        this.view = (V) view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    public V getView() {
        return view;
    }
}
