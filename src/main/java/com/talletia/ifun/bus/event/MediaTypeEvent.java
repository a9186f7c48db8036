/*
 * Carries one final type string, set at construction and not checked.
 */
package com.talletia.ifun.bus.event;

public class MediaTypeEvent {
    public final String type;

    public MediaTypeEvent(String type) {
        this.type = type;
    }
}
