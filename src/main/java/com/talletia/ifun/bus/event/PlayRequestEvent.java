package com.talletia.ifun.bus.event;

/** A query from the IM user userId, answered to that user. */
public class PlayRequestEvent {
    private final String userId;

    public PlayRequestEvent(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
