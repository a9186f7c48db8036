/*
 * Lists the operations a controller offers over a UPnP renderer, in two styles. In
 * AvTransportController, the no-argument methods such as play, stop, pause, refreshTransport,
 * getPosition and refreshMediaInfo act on actions prepared earlier and report through cached
 * state. The request* methods take a Service and an ActionCallback2 and send a fresh action on
 * each call. setAvTransportUri pushes media and reports through a PlaybackListener, and execute
 * runs any ActionCallback through the control point.
 */
package com.talletia.callback;

import com.talletia.Player.ActionCallback2;
import com.talletia.Player.PushParams;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.meta.Service;

public interface TransportControl {

    public boolean setAvTransportUri(final Service service, final String uri, final String metadata, final PushParams params, final PlaybackListener listener);

    public void play();

    public void requestPlay(Service service, ActionCallback2 callback);

    public void stop();

    public void requestStop(Service service, ActionCallback2 callback);

    public void pause();

    public void requestPause(Service service, ActionCallback2 callback);

    public void refreshTransport();

    public void requestTransportState(Service service, ActionCallback2 callback);

    public void requestTransportInfo(Service service, final ActionCallback2 callback);

    public void seekTo(Service service, String time, ActionCallback2 callback);

    public boolean isSingleTrack();

    public String getPosition();

    public void requestPositionInfo(Service service, final ActionCallback2 callback);

    public void refreshMediaInfo();

    public void requestMediaInfo(Service service, final ActionCallback2 callback);

    public void setVolume(Service service,int volume);

    public void volumeUp(Service service);

    public void volumeDown(Service service);

    public void requestVolume(Service service,final ActionCallback2 callback);

    public void execute(ActionCallback actionCallback);
}
