package com.talletia.ifun.bus.event;

/** A query from the IM user userId, answered to that user. */
public class PositionQueryEvent {
    private final String userId;

    public PositionQueryEvent(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
