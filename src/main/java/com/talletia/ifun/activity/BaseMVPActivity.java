/*
 * Base for activities that pair with an MVP presenter: onCreate pushes the activity onto the
 * shared ActivityStack, asks the subclass for a presenter through createPresenter and attaches
 * this activity as its view. onDestroy detaches the presenter and drops the reference, so the
 * presenter is only usable between these two callbacks.
 */
package com.talletia.ifun.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.talletia.ifun.presenter.MvpPresenter;
import com.talletia.ifun.base.activitystack.ActivityStack;

public abstract class BaseMVPActivity<V,P extends MvpPresenter<V>>
        extends FragmentActivity
{
    /**
     * Set in onCreate from createPresenter and reset to null in onDestroy; it stays null if the
     * subclass returned null.
     */
    protected P presenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().push(this);

        presenter = createPresenter();

        if(presenter != null)
        {
            presenter.attachView(BaseMVPActivity.this);
        } else
        {
            // The exception is built and printed but not thrown, so a missing presenter is only
            // logged and the activity keeps running with a null presenter.
            new NullPointerException(getClass().getSimpleName() + " : mPresenter is null.").printStackTrace();
        }
    }
    protected abstract P createPresenter();

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(presenter != null)
        {
            presenter.detachView();
            presenter = null;
        }
    }
}
