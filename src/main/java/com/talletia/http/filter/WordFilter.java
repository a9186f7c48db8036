/*
 * Contract for rewriting request parameters keyed by a request id, either synchronously or through
 * a callback.
 */
package com.talletia.http.filter;

import com.talletia.http.RequestParams;

public interface WordFilter {
    boolean containsWord(String id);

    interface FilterCallback {
        void onResult(RequestParams data);
    }

    RequestParams filter(String id, RequestParams params);

    void filterAsync(String id, RequestParams params, FilterCallback callback);
}
