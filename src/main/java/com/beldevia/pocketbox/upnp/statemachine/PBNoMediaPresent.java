/*
 * Initial AVTransport state: only SetAVTransportURI is handled here, through load. A media URI
 * moves the machine to PBStopped; danmaku text returns null, so the machine stays in this state.
 */
package com.beldevia.pocketbox.upnp.statemachine;

import org.jupnp.support.avtransport.impl.state.AbstractState;
import org.jupnp.support.avtransport.impl.state.NoMediaPresent;
import org.jupnp.support.model.AVTransport;

import java.net.URI;

public class PBNoMediaPresent extends NoMediaPresent<AVTransport> {

    public PBNoMediaPresent(AVTransport transport) {
        super(transport);
    }

    @Override
    public Class<? extends AbstractState<?>> setTransportURI(URI uri, String metaData) {
        return PBTransitionHelpers.load(getTransport(), uri, metaData) ? PBStopped.class : null;
    }
}
