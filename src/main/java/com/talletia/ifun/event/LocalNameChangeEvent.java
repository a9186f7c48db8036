package com.talletia.ifun.event;

/**
 * The name this device shows to others changed.
 */
public class LocalNameChangeEvent {
    public final String name;

    public LocalNameChangeEvent(String name) {
        this.name = name;
    }
}
