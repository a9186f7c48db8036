/*
 * Receives the result of a UPnP action: the invocation on success, plus the response and a message
 * on failure.
 */
package com.talletia.Player;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;

public interface ActionCallback2
{
    void onSuccess(final ActionInvocation invocation);
    void onFailure(final ActionInvocation invocation, final UpnpResponse response, final String defaultMsg);

}
