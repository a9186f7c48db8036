/*
 * Carries one final ready flag, fixed when the event is built.
 */
package com.talletia.ifun.bus.event;

public class DeviceIdEvent {
    public final boolean ready;

    public DeviceIdEvent(boolean ready) {
        this.ready = ready;
    }
}
