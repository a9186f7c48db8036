/*
 * Receives the outcome of AvTransportController.setAvTransportUri along with the caller's
 * PushParams: onSuccess once the renderer accepts the URI, or onError with whichever of
 * invocation, response, exception and message are available.
 */
package com.talletia.callback;

import com.talletia.Player.PushParams;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;

public interface PlaybackListener {

    public void onProgress(PushParams params, int progress);

    public void onSuccess(PushParams params, ActionInvocation invocation, String metadata);

    public void onError(PushParams params, ActionInvocation invocation, UpnpResponse operation, Exception exception, String message);

}
