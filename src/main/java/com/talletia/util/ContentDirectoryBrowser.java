/*
 * Wraps one UPnP device's ContentDirectory service, found once in the constructor, so callers can
 * start asynchronous browse requests through the Android UPnP service's control point. Each browse
 * builds a ContentBrowseCallback for the cached service and hands it to the control point.
 */
package com.talletia.util;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceId;

public class ContentDirectoryBrowser {

    private AndroidUpnpService upnpService;
    private Device device;
    private Service service;

    public ContentDirectoryBrowser(Device device, AndroidUpnpService upnpService) {
        this.upnpService = upnpService;
        this.device = device;

        // Stays null when the device offers no ContentDirectory service, and toString then yields
        // an empty string.
        service = device.findService(new UDAServiceId("ContentDirectory"));
    }

    public void browse(String containId, boolean dirflag, String filter) {

        try {
            ContentBrowseCallback callBack = new ContentBrowseCallback(service, containId, dirflag, filter);
            // The control point runs the callback asynchronously; any exception raised while
            // building or submitting it is printed and swallowed.
            upnpService.getControlPoint().execute(callBack);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String toString() {
        if (service != null)
            return service.toString();
        else
            return "";
    }

    public Device getDevice() {
        return device;
    }
}
