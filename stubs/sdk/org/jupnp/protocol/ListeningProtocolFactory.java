// Stand-in for the patched cling's ProtocolFactory.addListener: a protocol factory that tells its
// MessageListeners of each incoming action request (read from the request) before the local
// service runs it. AndroidRouter hands incoming requests to this factory.
package org.jupnp.protocol;

import org.jupnp.UpnpService;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.UnsupportedDataException;
import org.jupnp.model.action.RemoteActionInvocation;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.control.IncomingActionRequestMessage;
import org.jupnp.model.resource.ServiceControlResource;
import org.jupnp.protocol.sync.ReceivingAction;
import org.jupnp.transport.RouterException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListeningProtocolFactory extends ProtocolFactoryImpl {
    private final List<MessageListener> listeners = new CopyOnWriteArrayList<>();

    public ListeningProtocolFactory(UpnpService upnpService) {
        super(upnpService);
    }

    public void addListener(MessageListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    protected ReceivingAction createReceivingAction(StreamRequestMessage message) {
        return new ReceivingAction(getUpnpService(), message) {
            @Override
            protected StreamResponseMessage executeSync() throws RouterException {
                // Unlike jUPnP's ProtocolFactoryImpl, whose ReceivingAction simply runs the local
                // action, this one first hands the decoded request and its arguments to the
                // listeners, and only then lets the library's own processing answer the request.
                tell(getInputMessage(), this);
                return super.executeSync();
            }
        };
    }

    private void tell(StreamRequestMessage message, ReceivingAction action) {
        ServiceControlResource resource = listeners.isEmpty() ? null
                : getUpnpService().getRegistry().getResource(ServiceControlResource.class, message.getUri());
        if (resource == null) {
            return;
        }
        try {
            IncomingActionRequestMessage request = new IncomingActionRequestMessage(message, resource.getModel());
            RemoteActionInvocation invocation = new RemoteActionInvocation(request.getAction(), action.getRemoteClientInfo());
            getUpnpService().getConfiguration().getSoapActionProcessor().readBody(request, invocation);
            for (MessageListener listener : listeners) {
                listener.receiveLocalMessage(request, invocation);
            }
        } catch (ActionException | UnsupportedDataException e) {
            // a malformed request: the action itself answers it with the error
        }
    }
}
