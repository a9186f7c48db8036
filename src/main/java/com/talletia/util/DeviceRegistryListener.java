/*
 * Adapts jupnp registry events to a two-method DeviceCallback, so callers only see "device added"
 * and "device removed". Remote and local additions both go to onDeviceAdded. Removals and failed
 * remote discovery both go to onDeviceRemoved. Discovery start and updates are ignored.
 */
package com.talletia.util;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

public class DeviceRegistryListener extends DefaultRegistryListener {

    private DeviceCallback listener;

    public DeviceRegistryListener(DeviceCallback callBack) {
        listener = callBack;
    }

    @Override
    public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
    }

    /**
     * A device whose discovery failed is reported as removed, so callers can drop any entry they
     * added for it.
     */
    @Override
    public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
        deviceRemoved(device);
    }

    @Override
    public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
        deviceAdded(device);
    }

    /**
     * Updates are ignored, so callers only hear about a device when it is added or removed.
     */
    @Override
    public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
    }

    @Override
    public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
        deviceRemoved(device);
    }

    @Override
    public void localDeviceAdded(Registry registry, LocalDevice device) {
        deviceAdded(device);
    }

    @Override
    public void localDeviceRemoved(Registry registry, LocalDevice device) {
        deviceRemoved(device);
    }

    public void deviceAdded(Device device) {
        listener.onDeviceAdded(device);
    }

    public void deviceRemoved(Device device) {
        listener.onDeviceRemoved(device);
    }

    /**
     * Receives both remote and local devices, typed as the common Device base class.
     */
    public interface DeviceCallback {
        void onDeviceAdded(Device device);
        void onDeviceRemoved(Device device);
    }

}
