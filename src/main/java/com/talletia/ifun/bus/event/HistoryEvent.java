/*
 * Wraps a single IM conversation message, set once when the event is built.
 */
package com.talletia.ifun.bus.event;

import com.alibaba.mobileim.conversation.YWMessage;

public class HistoryEvent {
    public final YWMessage message;

    public HistoryEvent(YWMessage message) {
        this.message = message;
    }
}
