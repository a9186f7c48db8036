/*
 * Builds a local UPnP MediaRenderer:1 device and registers it on a jUPnP stack, inside one
 * process-wide singleton. The device's AVTransport, RenderingControl and ConnectionManager are the
 * same objects for its whole life. The stack and the friendly name can arrive in either order: a
 * name asked for before setUpnpService is kept and registered once the stack is set. After that,
 * addLocalMediaRender does nothing until removeLocalMediaRender clears the device. Callers reach
 * the AVTransport state machine through getAVTransportService or getAVTransport, both for instance
 * id 0.
 */
package com.beldevia.pocketbox.upnp;

import android.content.Context;
import android.media.AudioManager;

import com.beldevia.pocketbox.upnp.statemachine.PBNoMediaPresent;
import com.talletia.ifun.application.App;
import com.talletia.server.MediaServerManager;
import com.talletia.util.DidlUtil;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.impl.AVTransportService;
import org.jupnp.support.avtransport.impl.state.AbstractState;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.model.AVTransport;
import org.jupnp.support.model.Channel;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;

/**
 * The app's own MediaRenderer:1 device (AVTransport over PBRendererStateMachine, RenderingControl
 * on the music stream, ConnectionManager), registered on the given UPnP stack.
 */
public class MediaRenderer {
    /**
     * The only instance id in use: AVTransport lookups and RenderingControl's instance list both
     * use it.
     */
    private static final UnsignedIntegerFourBytes PLAYER_ID = new UnsignedIntegerFourBytes(0);
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static MediaRenderer instance;

    /**
     * bind hands these instances to the service managers, so actions from control points act on
     * these objects, and their state outlives a remove and re-add of the device.
     */
    private final PBAVTransportService avTransportService = new PBAVTransportService();
    private final PBRenderingControl renderingControl = new PBRenderingControl();
    private final ConnectionManagerService connectionManager = new ConnectionManagerService();
    private final PlaylistManagerService playlistManager = new PlaylistManagerService();
    /**
     * Null until setUpnpService; while it is null, addLocalMediaRender only records the name.
     */
    private AndroidUpnpService upnpService;
    /**
     * Non-null only while a registration has succeeded and has not been removed;
     * getIsLocalMediaRenderReady reads it without the lock.
     */
    private LocalDevice device;
    /** A name asked for before the stack was given; registered when it arrives. */
    private String pendingName;

    /** AVTransport whose state machine can be moved by the app's own players. */
    public static class PBAVTransportService extends AVTransportService<AVTransport> {
        PBAVTransportService() {
            super(PBRendererStateMachine.class, PBNoMediaPresent.class);
        }

        /**
         * Puts the instance's machine straight into the given state class without asking the
         * current state; passing true to findStateMachine creates the machine if there is none
         * yet.
         */
        public void transferStateMachine(UnsignedIntegerFourBytes id, Class<? extends AbstractState<?>> state)
                throws AVTransportException {
            findStateMachine(id, true).forceState(state);
        }

        /**
         * Reads the transport from whichever state is current, creating the machine for the id if
         * needed.
         */
        AVTransport getTransport(UnsignedIntegerFourBytes id) throws AVTransportException {
            return findStateMachine(id, true).getCurrentState().getTransport();
        }
    }

    /** Volume of the music stream, 0..100. */
    public static class PBRenderingControl extends AbstractAudioRenderingControl {
        /**
         * Looked up from the application context on each call, so no reference is held between
         * actions.
         */
        private AudioManager audio() {
            return (AudioManager) App.getApplication().getSystemService(Context.AUDIO_SERVICE);
        }

        /**
         * Mute is derived from volume zero, not from a separate flag, so a volume set to 0 also
         * reads as muted.
         */
        @Override
        public boolean getMute(UnsignedIntegerFourBytes id, String channel) {
            return audio().getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
        }

        @Override
        public void setMute(UnsignedIntegerFourBytes id, String channel, boolean mute) {
            // A flags value of 0 changes the stream without showing the system volume UI.
            audio().adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
        }

        @Override
        public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes id, String channel) {
            AudioManager am = audio();
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Maps the stream index to 0..100 with integer division; for example, index 7 of max
            // 15 gives 700 / 15 = 46. The max == 0 check avoids a division by zero.
            return new UnsignedIntegerTwoBytes(max == 0 ? 0 : am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max);
        }

        @Override
        public void setVolume(UnsignedIntegerFourBytes id, String channel, UnsignedIntegerTwoBytes volume) {
            AudioManager am = audio();
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Clamps to 100, then maps back to an index, rounding down: 46 with max 15 gives 690 /
            // 100 = 6. A get followed by a set can therefore drop one step (7 → 46 → 6).
            am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (Math.min(100, volume.getValue()) * max / 100), 0);
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{PLAYER_ID};
        }

        @Override
        protected Channel[] getCurrentChannels() {
            return new Channel[]{Channel.Master};
        }
    }

    private MediaRenderer() {
    }

    /** A service description over the given implementation (a description belongs to one device). */
    private static <T> LocalService<T> bind(AnnotationLocalServiceBinder binder, Class<T> cls, final T impl) {
        // The action and state-variable description comes from the annotations on cls.
        LocalService<T> service = binder.read(cls);
        // The manager returns the supplied object instead of constructing a new one, so the UPnP
        // actions run on MediaRenderer's fields.
        service.setManager(new DefaultServiceManager<T>(service, cls) {
            @Override
            protected T createServiceInstance() {
                return impl;
            }
        });
        return service;
    }

    public static synchronized MediaRenderer getInstance() {
        if (instance == null) {
            instance = new MediaRenderer();
        }
        return instance;
    }

    public static UnsignedIntegerFourBytes getPlayerInstanceId() {
        return PLAYER_ID;
    }

    /**
     * Replays a name that was asked for early. If a device from an earlier stack is still set, the
     * replay returns early and registers nothing on the new stack.
     */
    public synchronized void setUpnpService(AndroidUpnpService upnpService) {
        this.upnpService = upnpService;
        if (pendingName != null) {
            addLocalMediaRender(pendingName);
        }
    }

    /** Registers the renderer under the given friendly name (once). */
    public synchronized void addLocalMediaRender(String name) {
        // The name is kept only while there is no stack, and each call overwrites it, so the last
        // name asked for wins.
        pendingName = upnpService == null ? name : null;
        // Once registered, later calls return here even with a different name;
        // removeLocalMediaRender must come first.
        if (device != null || upnpService == null) {
            return;
        }
        // The description carries "true" on the phone (its stack is MediaServerManager's), "false" on the TV.
        boolean phone = upnpService == MediaServerManager.getInstance().getUpnpService();
        AnnotationLocalServiceBinder binder = new AnnotationLocalServiceBinder();
        try {
            // The identity comes from DidlUtil.createUdn over a fixed seed string, and the
            // services are bound in AVTransport, RenderingControl, ConnectionManager order.
            LocalDevice dev = new LocalDevice(new DeviceIdentity(DidlUtil.createUdn("PocketBox Renderer v1")),
                    new UDADeviceType("MediaRenderer", 1),
                    new DeviceDetails(name, new ManufacturerDetails("多屏推推"),
                            new ModelDetails("PocketBox", String.valueOf(phone), "TUITUI_V2")),
                    new LocalService<?>[]{bind(binder, PBAVTransportService.class, avTransportService),
                            bind(binder, PBRenderingControl.class, renderingControl),
                            bind(binder, ConnectionManagerService.class, connectionManager)});
            // device is assigned only after addDevice returns, so if construction or registration
            // throws, device stays null and a later call can try again.
            upnpService.getRegistry().addDevice(dev);
            device = dev;
        } catch (ValidationException e) {
            // pendingName was already cleared at the top, so after a validation failure nothing
            // retries on its own.
            e.printStackTrace();
        }
    }

    /**
     * Clears both fields even without a stack, which also cancels a name still waiting for
     * setUpnpService.
     */
    public synchronized void removeLocalMediaRender() {
        if (device != null && upnpService != null) {
            upnpService.getRegistry().removeDevice(device);
        }
        device = null;
        pendingName = null;
    }

    public boolean getIsLocalMediaRenderReady() {
        return device != null;
    }

    public PBAVTransportService getAVTransportService() {
        return avTransportService;
    }

    /**
     * Turns the checked exception into an unchecked one so callers can read the transport inline.
     */
    public AVTransport getAVTransport() {
        try {
            return avTransportService.getTransport(PLAYER_ID);
        } catch (AVTransportException e) {
            throw new IllegalStateException(e);
        }
    }

    public PlaylistManagerService getPlaylistManager() {
        return playlistManager;
    }
}
