/*
 * Carries one final int position, set at construction with no range check.
 */
package com.talletia.ifun.bus.event;

public class PlaybackPositionEvent {
    public final int position;

    public PlaybackPositionEvent(int position) {
        this.position = position;
    }
}
