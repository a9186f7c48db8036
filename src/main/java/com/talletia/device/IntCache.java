/*
 * Holds a process-wide map from string keys to ints, plus a version number that goes up each time
 * the map is cleared. Readers can compare versions to notice that values they hold came before a
 * clear.
 */
package com.talletia.device;

import java.util.HashMap;
import java.util.Map;

public class IntCache {
    private static volatile IntCache instance;
    private Map<String, Integer> values = new HashMap<>();
    private volatile int version;

    public static IntCache getInstance() {
        if (instance == null) {
            synchronized (IntCache.class) {
                if (instance == null)
                    instance = new IntCache();
            }
        }
        return instance;
    }

    private IntCache() {

    }

    public int getVersion() {
        return version;
    }

    /**
     * Uses -2 to mean the key is absent, so a stored -2 cannot be told apart from a missing key.
     */
    public int get(String key) {
        if (values.containsKey(key))
            return values.get(key);
        else
            return -2;

    }

    public void put(String key, int value) {
        values.put(key, value);
    }

    /**
     * Emptying the map and bumping the version happen together, so a version change always means
     * earlier values are gone.
     */
    public void clear() {
        values.clear();
        version++;
    }

}
