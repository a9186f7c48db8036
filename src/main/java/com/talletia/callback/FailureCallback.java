/*
 * Declares the hook that TransportErrorDispatcher calls on the main thread with a failed push's
 * controller, invocation, response and message.
 */
package com.talletia.callback;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;

public interface FailureCallback {
    boolean handleFailure(AvTransportController controller, ActionInvocation invocation,
                          UpnpResponse response, String message);
}
