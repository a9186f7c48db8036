/*
 * Adds typed view lookups to BaseCoreActivity for MVP screens, so callers assign the result of
 * findView to any View subtype without casting.
 */
package com.talletia.ifun.activity;

import android.support.annotation.IdRes;
import android.view.View;

import com.talletia.ifun.base.mvp.presenter.Presenter;

/**
 * MVP screen: BaseCoreActivity plus typed view lookups and back navigation.
 */
public abstract class BaseViewActivity<P extends Presenter> extends BaseCoreActivity<P> {

    /**
     * The cast is unchecked, so a wrong target type fails with a ClassCastException at the
     * caller's assignment, not inside this method.
     */
    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(@IdRes int id) {
        return (T) findViewById(id);
    }

    protected <T extends View> T findViewIn(View parent, @IdRes int id) {
        return findChildView(parent, id);
    }

    protected void goBack() {
        dismissDialog();
    }
}
