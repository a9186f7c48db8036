package com.talletia.callback;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;

/**
 * The dispatcher runs this on the main thread and does not use the return value.
 */
public interface FailureCallback {
    boolean handleFailure(AvTransportController controller, ActionInvocation invide,
                          UpnpResponse response, String paramString);
}
