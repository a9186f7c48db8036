/*
 * Declares the renderer's AVTransport state machine, whose @States annotation lists the four state
 * classes PBNoMediaPresent, PBStopped, PBPlaying and PBPaused for jupnp to build it from.
 */
package com.beldevia.pocketbox.upnp;

import com.beldevia.pocketbox.upnp.statemachine.PBNoMediaPresent;
import com.beldevia.pocketbox.upnp.statemachine.PBPaused;
import com.beldevia.pocketbox.upnp.statemachine.PBPlaying;
import com.beldevia.pocketbox.upnp.statemachine.PBStopped;

import org.jupnp.support.avtransport.impl.AVTransportStateMachine;
import org.jupnp.util.statemachine.States;

@States({
        PBNoMediaPresent.class,
        PBStopped.class,
        PBPlaying.class,
        PBPaused.class
})
interface PBRendererStateMachine extends AVTransportStateMachine {
}
