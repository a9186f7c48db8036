/*
 * Accepts the success, error and progress reports of a push and discards them, giving callers that
 * must supply a PlaybackListener a listener that does nothing.
 */
package com.talletia.Player;

import com.talletia.callback.PlaybackListener;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;

public class NoOpTransferCallback implements PlaybackListener {

    @Override
    public void onSuccess(PushParams task, ActionInvocation invocation, String result) {

    }

    @Override
    public void onError(PushParams task, ActionInvocation invocation, UpnpResponse operation, Exception ex, String defaultMsg) {

    }

    @Override
    public void onProgress(PushParams task, int progress) {

    }

}
