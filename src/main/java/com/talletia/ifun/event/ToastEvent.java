package com.talletia.ifun.event;

/**
 * A toast with the string resource resId.
 */
public class ToastEvent {
    public final int resId;

    public ToastEvent(int resId) {
        this.resId = resId;
    }
}
