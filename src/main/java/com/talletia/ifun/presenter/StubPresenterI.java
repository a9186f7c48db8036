package com.talletia.ifun.presenter;

import com.talletia.ifun.base.BasePresenter;

/**
 * Presenter of a screen that does its own work: it only holds the view.
 */
public class StubPresenterI extends BasePresenter<Object> {
}
