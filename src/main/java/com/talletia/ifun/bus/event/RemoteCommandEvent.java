/*
 * Carries one final command string, set at construction and not parsed here.
 */
package com.talletia.ifun.bus.event;

public class RemoteCommandEvent {
    public final String command;

    public RemoteCommandEvent(String command) {
        this.command = command;
    }
}
