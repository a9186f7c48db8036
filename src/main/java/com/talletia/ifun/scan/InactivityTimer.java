/*
 * Keeps one pending finish task on the main thread. Creating the timer starts it, onActivity and
 * onResume push the deadline back five minutes, and onPause and shutdown cancel it until the next
 * onActivity.
 */
package com.talletia.ifun.scan;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** Closes the scanner after five minutes without a scan while it is in the foreground. */
final class InactivityTimer {
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finishTask;

    InactivityTimer(final Activity activity) {
        finishTask = new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        };
        // The countdown starts as soon as the timer is created.
        onActivity();
    }

    void onActivity() {
        // Removing first keeps at most one finish pending, so each call sets a fresh five-minute
        // deadline.
        handler.removeCallbacks(finishTask);
        handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
    }

    void onResume() {
        onActivity();
    }

    void onPause() {
        // A scanner in the background is never finished by the timer; onResume starts a new five
        // minutes.
        handler.removeCallbacks(finishTask);
    }

    void shutdown() {
        // Cancels the pending finish; nothing posts it again unless onActivity or onResume runs.
        handler.removeCallbacks(finishTask);
    }
}
