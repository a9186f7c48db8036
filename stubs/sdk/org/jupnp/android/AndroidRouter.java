// Stand-in for jUPnP's Android module AndroidRouter: the stack's router. The stand-in only uses the
// loopback interface, which never changes, so no connectivity receiver is registered. Incoming
// messages go through a ListeningProtocolFactory, so MessageListeners see action requests.
package org.jupnp.android;

import android.content.Context;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.protocol.ListeningProtocolFactory;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.transport.RouterImpl;

public class AndroidRouter extends RouterImpl {
    public AndroidRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context) {
        super(configuration, new ListeningProtocolFactory(protocolFactory.getUpnpService()));
    }

    @Override
    public ListeningProtocolFactory getProtocolFactory() {
        return (ListeningProtocolFactory) protocolFactory;
    }

    public void unregisterBroadcastReceiver() {
    }
}
