package com.talletia.ifun.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers, per local media key, the path of its finished upload, so it is not uploaded again.
 */
public class StringMapCache {
    private static final StringMapCache INSTANCE = new StringMapCache();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static StringMapCache getInstance() {
        return INSTANCE;
    }

    public String get(String key) {
        return key == null ? null : values.get(key);
    }

    public void put(String key, String value) {
        if (key != null && value != null) {
            values.put(key, value);
        }
    }
}
