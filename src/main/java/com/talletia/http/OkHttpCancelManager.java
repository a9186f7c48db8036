/*
 * Cancels queued and running OkHttp calls whose request tag matches, across every registered
 * client. Clients are held through weak references, so registering one does not keep it alive; a
 * collected client yields null and is skipped. Matching uses reference equality, so callers must
 * pass the very object that was set as the request tag.
 */
package com.talletia.http;

import com.talletia.ifun.base.utils.Logger2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

public class OkHttpCancelManager {
    private static final String TAG = "OkHttpCancelManager";

    private static List<WeakReference<OkHttpClient>> okHttpClients;

    /**
     * The list is created on first registration. The same client may be added more than once; it
     * is then visited twice, and the second pass skips calls that were already cancelled.
     */
    public static void registerClient(OkHttpClient okHttpClient) {
        if (okHttpClient != null) {
            if (okHttpClients == null) {
                okHttpClients = new ArrayList<>();
            }

            okHttpClients.add(new WeakReference<>(okHttpClient));
        }
    }

    public static void cancelRequests(Object tag) {
        if ((tag != null) && (okHttpClients != null)) {
            for (WeakReference<OkHttpClient> weakReference : okHttpClients) {
                cancelClientCalls(tag, weakReference.get());
            }
        }
    }

    private static void cancelClientCalls(Object tag, OkHttpClient okHttpClient) {
        if (okHttpClient != null) {
            Dispatcher dispatcher = okHttpClient.dispatcher();

            if (dispatcher != null) {
                // Both queued and running calls are checked, so a matching request is stopped
                // whether or not it has started.
                cancelCalls(tag, dispatcher.queuedCalls());
                cancelCalls(tag, dispatcher.runningCalls());
            }
        }
    }

    private static void cancelCalls(Object tag, List<Call> calls) {
        if ((calls != null) && (!calls.isEmpty())) {
            for (Call call : calls) {
                // The tag is compared with ==, not equals, and calls that are already cancelled
                // are skipped, so each cancel is logged once.
                if ((call != null) && (call.request() != null) && (tag == call.request().tag())
                        && (!call.isCanceled())) {
                    Logger2.debug(TAG, "取消请求: " + call.request().url());

                    call.cancel();
                }
            }
        }
    }
}
