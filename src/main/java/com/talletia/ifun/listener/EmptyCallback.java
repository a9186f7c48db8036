/*
 * Implements each ResultCallback method as a no-op, so a subclass can override only the callbacks
 * it needs, as PushHistoryPresenter does with onSuccess.
 */
package com.talletia.ifun.listener;

import com.talletia.ifun.base.mvp.callback.ResultCallback;

/**
 * 结果回调空实现
 */

public class EmptyCallback<T> implements ResultCallback<T> {
    @Override
    public void onSuccess(T object) {

    }

    @Override
    public void onError(Exception e, String errorMessage) {

    }

    @Override
    public void onCode(int code) {

    }
}
