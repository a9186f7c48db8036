package com.talletia.ifun.base.mvp.presenter;

/**
 * A presenter the screen attaches itself to in onCreate and detaches from in onDestroy.
 */
public interface Presenter {
    void attachView(Object view);

    void detachView();
}
