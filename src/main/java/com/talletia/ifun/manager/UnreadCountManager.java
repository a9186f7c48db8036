/*
 * Keeps one progress value per id in a thread-safe map. Each setCount stores the value, then calls
 * every registered listener on the caller's thread. getCount falls back to 0 for ids never set or
 * cleared.
 */
package com.talletia.ifun.manager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Transfer progress (0-100) per push-history row id; 0 for a row with none. Listeners hear of
 * every change.
 */
public class UnreadCountManager {
    private static final UnreadCountManager INSTANCE = new UnreadCountManager();
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lets a listener add or remove listeners while a notification is running,
     * without breaking the loop.
     */
    private final List<OnCountChangedListener> listeners = new CopyOnWriteArrayList<>();

    public interface OnCountChangedListener {
        void onCountChanged(String messageId, int progress);
    }

    public static UnreadCountManager getInstance() {
        return INSTANCE;
    }

    public int getCount(String id) {
        // A null id or an unknown id both give 0.
        Integer count = id == null ? null : counts.get(id);
        return count == null ? 0 : count;
    }

    public void setCount(String id, int count) {
        // ConcurrentHashMap rejects null keys, so a null id throws NullPointerException before any
        // listener is called.
        counts.put(id, count);
        for (OnCountChangedListener listener : listeners) {
            listener.onCountChanged(id, count);
        }
    }

    public void addListener(OnCountChangedListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OnCountChangedListener listener) {
        listeners.remove(listener);
    }

    public void clear() {
        // Only the values are dropped. Listeners stay registered and are not told of the clear.
        counts.clear();
    }
}
