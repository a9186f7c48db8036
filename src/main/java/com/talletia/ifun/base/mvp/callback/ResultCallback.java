package com.talletia.ifun.base.mvp.callback;

/**
 * Result of a model call.
 */
public interface ResultCallback<T> {
    void onSuccess(T object);

    void onError(Exception e, String errorMessage);

    void onCode(int code);
}
