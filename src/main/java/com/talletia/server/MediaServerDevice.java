/*
 * Builds the local UPnP MediaServer device and starts the HTTP server for its media. The
 * constructor opens MediaHttpServer on port 8192. createDevice then wraps the fixed UDN, type and
 * details around the services from createServices into a LocalDevice, and stop ends the HTTP
 * server.
 */
package com.talletia.server;

import android.os.Build;
import android.util.Log;

import com.talletia.util.DidlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
import org.jupnp.model.types.UDN;
import org.jupnp.support.connectionmanager.ConnectionManagerService;

/**
 * MediaServerDevice implements the UPnP Media Server Device.
 */
public class MediaServerDevice {
    private static final int DEVICE_VERSION = 1;
    /**
     * UPnP Device Type
     */
    private static String DEVICE_TYPE = "MediaServer";


    private LocalDevice localDevice;
    /**
     * The network receiver appends the same ":8192" to the Wi-Fi address it stores as the server
     * address.
     */
    private static final int HTTP_PORT = 8192;
    private MediaHttpServer httpServer;
    private UDN udn = DidlUtil.createUdn("多屏推推-MediaServer");

    /**
     * If the port cannot be opened, the whole process exits rather than leaving a device with no
     * HTTP server.
     */
    public MediaServerDevice() {
        try {
            httpServer = new MediaHttpServer(HTTP_PORT);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            System.err.println("Couldn't start server:\n" + ioe);
            Log.i("zxy", "MediaServer exit");
            System.exit(-1);
        }
    }

    public void stop() {
        httpServer.stop();
    }


    /**
     * createDevice creates/initializes the device itself
     */
    public LocalDevice createDevice(String friendlyName) {

        // The type is MediaServer version 1, i.e. urn:schemas-upnp-org:device:MediaServer:1 in UDA
        // notation.
        UDADeviceType type = new UDADeviceType(DEVICE_TYPE, DEVICE_VERSION);

        DeviceDetails details =
                new DeviceDetails(
                        friendlyName,
                        new ManufacturerDetails(Build.MANUFACTURER),
                        new ModelDetails(
                                "tuitui", "多屏推推 provides Android-Phone media content through the UPnP ContentDirectory service", "TUITUI_V2"));

        // Devices advertise a 1800 s max age, twice the 15 min alive interval in
        // IFunUpnpService. Returns null if validation fails, so callers must check the result.
        try {
            this.localDevice = new LocalDevice(new DeviceIdentity(this.udn, 1800), type, details, createServices());
        } catch (ValidationException e) {
            e.printStackTrace();
            localDevice = null;
        }

        return localDevice;
    }

    /**
     * Binds ConnectionManagerService and MediaContentDirectoryService from their annotations. Each
     * gets a DefaultServiceManager, which creates the service object when it is first used. The
     * result holds two services, in that order.
     */
    public LocalService[] createServices() {
        List<LocalService> services = new ArrayList<>();

        LocalService<ConnectionManagerService> connectionManager = new AnnotationLocalServiceBinder().read(ConnectionManagerService.class);
        connectionManager.setManager(new DefaultServiceManager<ConnectionManagerService>(connectionManager, ConnectionManagerService.class));
        services.add(connectionManager);

        LocalService<MediaContentDirectoryService> contentDirectory = new AnnotationLocalServiceBinder().read(MediaContentDirectoryService.class);
        contentDirectory.setManager(new DefaultServiceManager<MediaContentDirectoryService>(contentDirectory, MediaContentDirectoryService.class));
        services.add(contentDirectory);

        return services.toArray(new LocalService[0]);
    }
}
