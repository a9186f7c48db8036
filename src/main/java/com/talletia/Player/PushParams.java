/*
 * Holds optional named values for a push, with the map created on the first putParam; getParams
 * returns null until then.
 */
package com.talletia.Player;

import com.talletia.ifun.base.utils.Logger2;

import java.util.HashMap;
import java.util.Map;

/**
 *  push params
 */

public class PushParams {
    private static final String TAG = "PushParams";

    private Map<String, Object> params;

    public Map<String, Object> getParams() {
        return params;
    }


    public void putParam(String key, Object value) {
        if (params == null) {
            params = new HashMap<String, Object>();
        }
        // A null key is logged and dropped, so the map never holds one.
        if (key != null) {
            params.put(key, value);
        } else {
            Logger2.debug(TAG, "The params key cannot be set to null !");
        }
    }

    public void removeParam(String key) {
        if (params != null && key != null) {
            params.remove(key);
        }
    }
    @SuppressWarnings("unchecked")
    public <T> T getParam(String key) {
        if (params == null || key == null) {
            return null;
        }

        // The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
        // assignment.
        return (T) params.get(key);
    }
}
