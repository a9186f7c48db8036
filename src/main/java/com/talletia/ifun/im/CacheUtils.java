/*
 * Queries and clears the IM SDK's local cache asynchronously and reports the outcome over the
 * default EventBus as a DoubleEvent: the size after a successful query, or 0.0 after a successful
 * clear. Errors, progress updates and exceptions thrown while reaching the cache service produce
 * no event.
 */
package com.talletia.ifun.im;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.talletia.ifun.EventBus.EventMessage;

import org.greenrobot.eventbus.EventBus;

public class CacheUtils {

    public static void queryCacheSize() {
        try {
            ImCoreHolder.getImCore().getCacheService().getCacheSize(new IWxCallback() {
                @Override
                public void onSuccess(Object... result) {

                    // Expects the first result to be a boxed Double, which the cast unboxes.
                    double size = (double) result[0];
                    EventBus.getDefault().post(new EventMessage.DoubleEvent(size));
                }

                @Override
                public void onError(int errCode, String description) {

                }

                @Override
                public void onProgress(int progress) {

                }
            });
        } catch (Exception e) {

        }
    }

    public static void clearCache2() {
        try {
            ImCoreHolder.getImCore().getCacheService().clearCache(new IWxCallback() {
                @Override
                public void onSuccess(Object... result) {
                    // Reuses the size event with 0.0 so listeners that show the size update the
                    // same way.
                    EventBus.getDefault().post(new EventMessage.DoubleEvent(0.0));
                }

                @Override
                public void onError(int errCode, String description) {

                }

                @Override
                public void onProgress(int progress) {

                }
            });
        } catch (Exception e) {
        }
    }
}
