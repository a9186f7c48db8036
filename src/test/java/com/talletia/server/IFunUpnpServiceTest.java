/*
 * Starts the app's IFunUpnpService in Robolectric, plus a second UPnP stack in the same process
 * that publishes a media renderer. It checks that the service's stack runs only loopback stream
 * servers and that its control point finds that renderer by searching. The renderer must come back
 * as a remote device whose descriptor URL is on loopback. tearDown stops whichever of the two the
 * test started.
 */
package com.talletia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.talletia.util.DeviceRegistryListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.android.AndroidUpnpService;
import org.jupnp.android.AndroidUpnpServiceConfiguration;
import org.jupnp.model.NetworkAddress;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The phone's UPnP service: its stack runs on loopback and its control point finds a renderer there. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IFunUpnpServiceTest {
    /**
     * Both are set by the test and released in tearDown, which checks each for null so a test that
     * fails early still tears down only what exists.
     */
    private ServiceController<IFunUpnpService> controller;
    private UpnpService tv;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        if (tv != null) {
            tv.shutdown();
        }
    }

    @SuppressWarnings("unchecked")
    private static LocalDevice renderer(UDN udn) throws Exception {
        // The ConnectionManager service is read from its annotations and given a
        // DefaultServiceManager that supplies its implementation; the device is a MediaRenderer of
        // version 1 named "Loopback TV".
        LocalService<ConnectionManagerService> cm = new AnnotationLocalServiceBinder().read(ConnectionManagerService.class);
        cm.setManager(new DefaultServiceManager<>(cm, ConnectionManagerService.class));
        return new LocalDevice(new DeviceIdentity(udn), new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails("Loopback TV"), cm);
    }

    @Test
    public void searchFindsRendererOfSecondStackOnLoopback() throws Exception {
        // A random UDN lets the listener pick out this test's renderer from any other device it
        // hears about.
        UDN udn = new UDN(UUID.randomUUID());
        tv = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration());
        tv.startup();
        tv.getRegistry().addDevice(renderer(udn));

        controller = Robolectric.buildService(IFunUpnpService.class).create();
        // onBind returns the service's binder, used as an AndroidUpnpService; the stack starts
        // asynchronously, so the loop waits up to 10 seconds for both the service and its control
        // point.
        AndroidUpnpService phone = (AndroidUpnpService) controller.get().onBind(new Intent());
        long deadline = System.currentTimeMillis() + 10000;
        while ((phone.get() == null || phone.getControlPoint() == null) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }

        // There must be at least one active stream server, and every one must be on a loopback
        // address.
        List<NetworkAddress> servers = phone.get().getRouter().getActiveStreamServers(null);
        assertFalse(servers.isEmpty());
        for (NetworkAddress address : servers) {
            assertTrue(address.getAddress().isLoopbackAddress());
        }

        // as MediaServerManager does on connect: forget what the start-up search found, then search
        phone.getRegistry().removeAllRemoteDevices();
        final CountDownLatch found = new CountDownLatch(1);
        final Device[] seen = new Device[1];
        // The listener is added before the search so that no response is missed, and it counts
        // only the renderer's UDN.
        phone.getRegistry().addListener(new DeviceRegistryListener(new DeviceRegistryListener.DeviceCallback() {
            @Override
            public void onDeviceAdded(Device device) {
                if (device.getIdentity().getUdn().equals(udn)) {
                    seen[0] = device;
                    found.countDown();
                }
            }

            @Override
            public void onDeviceRemoved(Device device) {
            }
        }));
        phone.getControlPoint().search();

        // Waits up to 15 seconds; the renderer must arrive as a RemoteDevice found through the
        // network, carrying its friendly name, with its descriptor hosted on a 127.x address.
        assertTrue("renderer not found", found.await(15, TimeUnit.SECONDS));
        assertTrue(seen[0] instanceof RemoteDevice);
        assertEquals("Loopback TV", seen[0].getDetails().getFriendlyName());
        assertTrue(((RemoteDevice) seen[0]).getIdentity().getDescriptorURL().getHost().startsWith("127."));
    }
}
