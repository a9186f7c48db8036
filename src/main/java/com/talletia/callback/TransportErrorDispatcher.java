/*
 * Routes final SetAVTransportURI failures to a replaceable FailureCallback. setCallback installs a
 * handler, and getCallback creates a DefaultFailureCallback under a class lock when none is set.
 * dispatchFailure posts the handling to the main looper and returns true at once, without waiting
 * for or using the handler's result.
 */
package com.talletia.callback;

import android.os.Handler;
import android.os.Looper;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;

public class TransportErrorDispatcher {

    /**
     * Marked volatile so the double-checked creation in getCallback publishes a fully built
     * handler to other threads.
     */
    private static volatile FailureCallback callback;
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    public static void setCallback(FailureCallback c){
        callback = c;
    }

    public static FailureCallback getCallback(){
        if (callback == null){
            synchronized (TransportErrorDispatcher.class){
                if (callback == null){
                    callback = new DefaultFailureCallback();
                }
            }
        }
        return callback;
    }

    public static boolean dispatchFailure(final AvTransportController controller,
                                          final ActionInvocation invocation,
                                          final UpnpResponse operation,
                                          final String message){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                getCallback().handleFailure(controller,invocation,operation,message);
            }
        });
        return true;
    }
}
