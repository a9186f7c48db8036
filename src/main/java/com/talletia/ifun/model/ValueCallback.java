/*
 * Single-method callback that hands back one result of type T.
 */
package com.talletia.ifun.model;

public interface ValueCallback<T> {
    void onValue(T result);
}
