package com.talletia.ifun.event;

/**
 * The custom background was switched on or off.
 */
public class BackgroundChangeEvent {
    public final boolean enabled;

    public BackgroundChangeEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
