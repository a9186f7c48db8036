package com.beldevia.pocketbox.util;

/**
 * Timer for the playback stall check: stalled while the position has not moved since the last
 * tick and the track has not reached its end.
 */
public class CheckDelayTimer extends AbstractTimer {
    private int lastPos = -1;

    public boolean isDelay(int pos, int duration) {
        return pos == lastPos && pos < duration;
    }

    public void setPos(int pos) {
        lastPos = pos;
    }
}
