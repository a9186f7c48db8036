/*
 * Carries one final int position, set at construction with no range check.
 */
package com.talletia.ifun.bus.event;

public class SeekEvent {
    public final int position;

    public SeekEvent(int position) {
        this.position = position;
    }
}
