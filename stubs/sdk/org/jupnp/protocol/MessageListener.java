// Stand-in for the MessageListener of the app's patched cling: told of each action request that a
// local device of the stack receives (registered through ListeningProtocolFactory.addListener).
package org.jupnp.protocol;

import org.jupnp.model.action.RemoteActionInvocation;
import org.jupnp.model.message.control.IncomingActionRequestMessage;

public interface MessageListener {
    void receiveLocalMessage(IncomingActionRequestMessage requestMessage, RemoteActionInvocation remoteActionInvocation);
}
