/*
 * Process-wide holder for the three jupnp services taken from discovered devices. A content
 * directory is bound from one device, and transport plus rendering control from another. Callers
 * read them through the getters, which return null until the matching bind call has run.
 */
package com.talletia.server;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.model.types.UDAServiceType;

public class DeviceServices {

    private static final String CONTENT_DIRECTORY = "ContentDirectory";
    private static final String AV_TRANSPORT = "AVTransport";
    private static final String RENDERING_CONTROL = "RenderingControl";

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile DeviceServices instance;

    private Service contentDirectory = null;
    private Service avTransport = null;
    private Service renderingControl = null;

    public static DeviceServices getInstance() {
        if (instance == null) {
            synchronized (DeviceServices.class) {
                if (instance == null) {
                    instance = new DeviceServices();
                }
            }
        }
        return instance;
    }

    private DeviceServices() {

    }

    public void bindContentDirectory(Device device) {
        // Looked up by service type, while bindAvServices looks up by service id; findService
        // yields null when the device lacks the service, replacing any earlier binding.
        contentDirectory = device.findService(new UDAServiceType(CONTENT_DIRECTORY));
    }

    public void bindAvServices(Device device) {
        avTransport = device.findService(new UDAServiceId(AV_TRANSPORT));
        renderingControl = device.findService(new UDAServiceId(RENDERING_CONTROL));
    }

    public Service getContentDirectory() {
        return this.contentDirectory;
    }

    public Service getAvTransport() {
        return this.avTransport;
    }

    public Service getRenderingControl() {
        return this.renderingControl;
    }

}
