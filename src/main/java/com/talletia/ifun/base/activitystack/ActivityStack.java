/*
 * A process-wide list of activities guarded by the instance's lock. push adds an entry at the top
 * and remove drops one, and the finish methods call finish() on every entry except the one kept.
 */
package com.talletia.ifun.base.activitystack;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The live activities in start order; index 0 is the oldest, size() - 1 the top.
 */
public class ActivityStack {
    private static final ActivityStack INSTANCE = new ActivityStack();
    private final List<Activity> activities = new ArrayList<>();

    public static ActivityStack getInstance() {
        return INSTANCE;
    }

    public synchronized void push(Activity activity) {
        activities.add(activity);
    }

    public synchronized void remove(Activity activity) {
        activities.remove(activity);
    }

    public synchronized int size() {
        return activities.size();
    }

    public synchronized Activity getActivity(int index) {
        // Out-of-range indexes give null, so getTopActivity on an empty stack returns null instead
        // of throwing.
        return index >= 0 && index < activities.size() ? activities.get(index) : null;
    }

    public synchronized Activity getTopActivity() {
        return getActivity(activities.size() - 1);
    }

    /** Finishes every activity but the given one. */
    public synchronized void finishOthers(Activity keep) {
        // Iterates over a copy so that entries removed while finishing do not break the loop.
        for (Activity activity : new ArrayList<>(activities)) {
            if (activity != keep) {
                activity.finish();
            }
        }
    }

    public synchronized void finishAll() {
        // null matches no listed activity, so every one is finished.
        finishOthers(null);
    }

    public synchronized void release() {
        // Forgets the entries without finishing them.
        activities.clear();
    }
}
