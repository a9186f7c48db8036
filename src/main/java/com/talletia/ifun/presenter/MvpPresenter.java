package com.talletia.ifun.presenter;

import com.talletia.ifun.base.mvp.presenter.Presenter;

/**
 * Presenter of the MvpView screens.
 */
public interface MvpPresenter<V> extends Presenter {
}
