/*
 * String-to-string parameter bag backed by a HashMap. toMap returns the live map, so later put or
 * remove calls change what a holder of that map sees.
 */
package com.talletia.http;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求数据.
 */
public class RequestParams2 implements RequestParams {
    protected Map<String, String> params = new HashMap<>();

    @Override
    public Map<String, String> toMap() {
        return params;
    }

    @Override
    public void put(String key, String value) {
        // A null value is stored as an empty string, so get returns null only for keys that were
        // never put or were removed.
        if (value == null) {
            params.put(key, "");
        } else {
            params.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        params.remove(key);
    }

    @Override
    public String get(String key) {
        if (params.containsKey(key)) {
            return params.get(key);
        } else {
            return null;
        }
    }
}
