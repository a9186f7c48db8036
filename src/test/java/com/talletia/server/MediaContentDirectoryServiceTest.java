/*
 * Builds a small media tree in MediaDirectory, publishes MediaContentDirectoryService as a UPnP
 * MediaServer device from one jUPnP stack, and finds and browses it from a second stack through
 * ContentDirectoryBrowser. Browse results come back over the default EventBus: Results keeps
 * ServerUpdateEvent payloads as the root listing and ServerStatusEvent payloads as the folder
 * listing. The test polls those lists with Host.await before asserting on them. Both stacks are
 * shut down after each test.
 */
package com.talletia.server;

import static org.junit.Assert.assertEquals;


import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.Host;
import com.talletia.util.ContentDirectoryBrowser;
import com.talletia.util.DidlUtil;
import com.talletia.util.MediaListItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.android.AndroidUpnpService;
import org.jupnp.android.AndroidUpnpServiceConfiguration;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.registry.Registry;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.VideoItem;
import org.jupnp.util.MimeType;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Another phone browses this phone's media server on loopback: folders, then items with their URLs. */
@RunWith(RobolectricTestRunner.class)
public class MediaContentDirectoryServiceTest {
    /**
     * Kept as fields so tearDown can shut both stacks down even when the test fails part-way.
     */
    private UpnpService server;
    private UpnpService client;

    @After
    public void tearDown() {
        // Either stack may still be null if the test failed before creating it.
        if (client != null) client.shutdown();
        if (server != null) server.shutdown();
    }

    /**
     * The lists are copy-on-write because the test thread polls and reads them while the
     * subscriber methods add to them, possibly from the thread that posts the event.
     */
    public static class Results {
        final CopyOnWriteArrayList<MediaListHolder> root = new CopyOnWriteArrayList<>();
        final CopyOnWriteArrayList<MediaListHolder> videos = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(EventMessage.ServerUpdateEvent e) {
            root.add(e.getServer());
        }

        @Subscribe
        public void on(EventMessage.ServerStatusEvent e) {
            videos.add(e.getServer());
        }
    }

    /**
     * Gives every wait in this test the same 15000 ms limit; what names the step that did not
     * finish.
     */
    private static void await(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        Host.await(what, 15000, done);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void browsesFoldersAndServedItems() throws Exception {
        // the tree as the media scan builds it: root "0" -> "1" Videos -> one item
        MediaDirectory.reset();
        // reset first so nodes left by another test do not appear in the listings.
        MediaNode root = MediaDirectory.getRoot();
        Container videos = new Container("1", "0", "Videos", "TuiTui MediaServer", new DIDLObject.Class("object.container"), 1);
        VideoItem clip = new VideoItem("video-item-7.mp4", "1", "clip", "",
                new Res(new MimeType("video", "mp4"), 10L, "video-item-7.mp4"));
        videos.addItem(clip);
        // The folder is linked into the tree under root "0" and also registered by id below, with
        // the clip's node naming "1" as its parent, so both the tree and the id lookup can find
        // it.
        root.getContainer().addContainer(videos);
        MediaDirectory.putNode("1", new MediaNode("1", videos));
        MediaDirectory.putNode(clip.getId(), new MediaNode(clip.getId(), clip, "1"));
        MediaServerManager.getInstance().serverAddress = "127.0.0.1:8192";

        // The binder reads the service's annotations into UPnP metadata; the manager is what
        // creates the implementation instance that answers actions, so without it the service has
        // nothing to invoke.
        LocalService<MediaContentDirectoryService> cds = new AnnotationLocalServiceBinder().read(MediaContentDirectoryService.class);
        cds.setManager(new DefaultServiceManager<>(cds, MediaContentDirectoryService.class));
        // A fresh random UDN lets the client pick out exactly this device among any others it
        // discovers.
        UDN udn = new UDN(UUID.randomUUID());
        server = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration());
        server.startup();
        server.getRegistry().addDevice(new LocalDevice(new DeviceIdentity(udn), new UDADeviceType("MediaServer", 1),
                new DeviceDetails("Phone"), cds));

        client = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration());
        client.startup();
        // The search makes the server answer with its advertisement; the wait then polls until the
        // device shows up in the client registry as a root device.
        client.getControlPoint().search();
        await("server not found", () -> client.getRegistry().getRemoteDevice(udn, true) != null);
        Device device = client.getRegistry().getRemoteDevice(udn, true);
        final UpnpService cp = client;
        // Wraps the plain client stack in the AndroidUpnpService interface that
        // ContentDirectoryBrowser expects, without binding an Android service.
        ContentDirectoryBrowser browser = new ContentDirectoryBrowser(device, new AndroidUpnpService() {
            public UpnpService get() { return cp; }
            public Registry getRegistry() { return cp.getRegistry(); }
            public ControlPoint getControlPoint() { return cp.getControlPoint(); }
        });

        Results results = new Results();
        // Registered before the first browse so no event can arrive unseen, and unregistered in
        // finally so this subscriber is not left on the shared default bus.
        EventBus.getDefault().register(results);
        try {
            browser.browse("0", false, "root");
            await("root not browsed", () -> !results.root.isEmpty());
            // The first container of the first root result should be the "Videos" container added
            // above, whose toString gives its title.
            MediaListItem folder = results.root.get(0).getContainers().get(0);
            assertEquals("Videos", folder.toString());

            // Browses into container id "1", the folder holding the one clip.
            browser.browse(folder.getId(), false, "video-item-");
            await("folder not browsed", () -> !results.videos.isEmpty());
            MediaListItem item = results.videos.get(0).getMediaItems().get(0);
            assertEquals("http://127.0.0.1:8192/video-item-7.mp4", DidlUtil.getResourceValue(item));
        } finally {
            EventBus.getDefault().unregister(results);
        }
    }
}
