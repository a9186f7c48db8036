/*
 * Sends one empty message to a handler at a fixed interval, using a java.util.Timer on its own
 * background thread. The first send comes one interval after startTimer. The interval is read when
 * the timer is scheduled, so setTimeInterval must come before startTimer; the handler and message
 * code are read on each tick.
 */
package com.beldevia.pocketbox.util;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends one message to a handler at a fixed interval until stopped.
 */
public abstract class AbstractTimer {
    private Handler handler;
    private int what;
    private int interval = 1000;
    private Timer timer;

    public void setHandler(Handler handler, int what) {
        this.handler = handler;
        this.what = what;
    }

    public void setTimeInterval(int interval) {
        this.interval = interval;
    }

    public void startTimer() {
        // A second start while running is ignored, so a changed interval only takes effect after
        // stopTimer and startTimer.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Ticks before setHandler send nothing instead of failing.
                    if (handler != null) {
                        handler.sendEmptyMessage(what);
                    }
                }
            }, interval, interval);
        }
    }

    public void stopTimer() {
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared and the next
            // start creates a new one.
            timer.cancel();
            timer = null;
        }
    }
}
