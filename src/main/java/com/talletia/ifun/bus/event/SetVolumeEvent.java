/*
 * Carries the volume as a final string; nothing here parses or bounds it.
 */
package com.talletia.ifun.bus.event;

public class SetVolumeEvent {
    public final String volume;

    public SetVolumeEvent(String volume) {
        this.volume = volume;
    }
}
