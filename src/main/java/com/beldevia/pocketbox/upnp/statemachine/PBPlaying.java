/*
 * Playing state: entering it posts either "set_restart" with the current URI, after a new track or
 * a stop, or "set_statr" to resume. Stop and a loaded URI move to PBStopped, Pause moves to
 * PBPaused, and Play, Next, Previous and Seek keep the state.
 */
package com.beldevia.pocketbox.upnp.statemachine;

import org.jupnp.support.avtransport.impl.state.AbstractState;
import org.jupnp.support.avtransport.impl.state.Playing;
import org.jupnp.support.model.AVTransport;
import org.jupnp.support.model.SeekMode;

import java.net.URI;

public class PBPlaying extends Playing<AVTransport> {

    public PBPlaying(AVTransport transport) {
        super(transport);
    }

    @Override
    public void onEntry() {
        // The base entry runs before played, and played clears the restart flag, so a later Play
        // from Paused resumes instead of restarting.
        super.onEntry();
        PBTransitionHelpers.played(getTransport());
    }

    @Override
    public Class<? extends AbstractState<?>> setTransportURI(URI uri, String metaData) {
        return PBTransitionHelpers.load(getTransport(), uri, metaData) ? PBStopped.class : null;
    }

    @Override
    public Class<? extends AbstractState<?>> stop() {
        return PBStopped.class;
    }

    @Override
    public Class<? extends AbstractState<?>> play(String speed) {
        // Play while playing keeps the state, so no second title event is posted.
        return null;
    }

    @Override
    public Class<? extends AbstractState<?>> pause() {
        return PBPaused.class;
    }

    /**
     * Next and Previous are ignored while playing.
     */
    @Override
    public Class<? extends AbstractState<?>> next() {
        return null;
    }

    @Override
    public Class<? extends AbstractState<?>> previous() {
        return null;
    }

    @Override
    public Class<? extends AbstractState<?>> seek(SeekMode unit, String target) {
        // Seek posts the target in milliseconds and keeps playing.
        PBTransitionHelpers.seek(target);
        return null;
    }
}
