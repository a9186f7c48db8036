/*
 * Exercises the older UPnP media-server browsing and playback screens under Robolectric against a
 * ContentDirectory held in memory. setUp fills MediaDirectory with two containers, starts a jupnp
 * UpnpService, and writes it into MediaServerManager's private upnpService field by reflection. It
 * also makes PlayerManager's chosen device a LocalDevice that carries
 * MediaContentDirectoryService. tearDown shuts the service down and nulls the field, so the
 * singleton doesn't keep a stopped service. The tests open screens with intents carrying
 * ContainerTypeInfo or ChosenMediaInfo, and use await until the asynchronous browse has filled the
 * views.
 */
package com.talletia.ifun.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talletia.device.PlayerManager;
import com.talletia.ifun.R;
import com.talletia.ifun.server.PlayerService;
import com.talletia.server.MediaDirectory;
import com.talletia.server.MediaNode;
import com.talletia.server.MediaContentDirectoryService;
import com.talletia.server.MediaServerManager;
import com.talletia.util.ChosenMediaInfo;
import com.talletia.util.ContainerTypeInfo;
import com.talletia.util.SimpleMediaInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.android.AndroidUpnpService;
import org.jupnp.android.AndroidUpnpServiceConfiguration;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.registry.Registry;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/** J28: the older media-server and controller screens open by intent and do their work. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {
    /**
     * Started in setUp for each test and handed to MediaServerManager through the wrapper below.
     */
    private UpnpService upnp;

    /** The phone's own ContentDirectory (root: "Videos" with one clip, "Pictures" with one photo) is the chosen DMS. */
    @Before
    public void setUp() throws Exception {
        // Cleared first because MediaDirectory keeps its nodes in static state, which would
        // otherwise still hold containers from an earlier test.
        MediaDirectory.reset();
        Container root = MediaDirectory.getRoot().getContainer();
        add(root, "1", "Videos", "video-1", "clip", "video/mp4");
        add(root, "2", "Pictures", "image-1", "photo", "image/jpeg");
        upnp = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration());
        upnp.startup();
        // Captured as a final local by the anonymous wrapper below, so the wrapper returns the
        // service, registry and control point of this one instance.
        final UpnpService cp = upnp;
        Field f = MediaServerManager.class.getDeclaredField("upnpService");
        f.setAccessible(true);
        f.set(MediaServerManager.getInstance(), new AndroidUpnpService() {
            public UpnpService get() { return cp; }
            public Registry getRegistry() { return cp.getRegistry(); }
            public ControlPoint getControlPoint() { return cp.getControlPoint(); }
        });
        // Reads the annotated service class into a LocalService and gives it a
        // DefaultServiceManager, so that actions on it are carried out by a
        // MediaContentDirectoryService instance.
        LocalService<MediaContentDirectoryService> directory = new AnnotationLocalServiceBinder().read(MediaContentDirectoryService.class);
        directory.setManager(new DefaultServiceManager<>(directory, MediaContentDirectoryService.class));
        // Set as the chosen media server, so the screens browse the in-memory directory built
        // above.
        PlayerManager.getInstance().setDevice(new LocalDevice(new DeviceIdentity(new UDN("old-screens-dms")),
                new UDADeviceType("MediaServer", 1), new DeviceDetails("Phone", new ManufacturerDetails("test"), new ModelDetails("dms")), directory));
    }

    @After
    public void tearDown() throws Exception {
        upnp.shutdown();
        Field f = MediaServerManager.class.getDeclaredField("upnpService");
        f.setAccessible(true);
        f.set(MediaServerManager.getInstance(), null);
    }

    private static void add(Container root, String id, String title, String itemId, String itemTitle, String mime) {
        // The last argument, a child count of 1, matches the single item added below.
        Container c = new Container(id, "0", title, "t", new DIDLObject.Class("object.container"), 1);
        Item item = new Item(itemId, id, itemTitle, "t", new DIDLObject.Class("object.item"));
        item.addResource(new Res(new ProtocolInfo("http-get:*:" + mime + ":*"), 10L, "http://127.0.0.1:8192/" + itemId));
        c.addItem(item);
        root.addContainer(c);
        MediaDirectory.putNode(id, new MediaNode(id, c));
    }

    /**
     * Polls by wall clock for up to 10 seconds, moving the main looper 50 ms and sleeping 20 ms
     * each round, and fails with the given message once the deadline passes.
     */
    private static void await(String what, Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue(what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * Two video entries: the tests below expect screens built from this to act on the second one,
     * "second" at b.mp4, and to pass position 1 to PlayerService.
     */
    private static ChosenMediaInfo chosen() {
        List<SimpleMediaInfo> list = new ArrayList<>();
        list.add(new SimpleMediaInfo("http://127.0.0.1:8192/a.mp4", "first", "", "http-get:*:video/mp4:*", "0:01:00", 0));
        list.add(new SimpleMediaInfo("http://127.0.0.1:8192/b.mp4", "second", "", "http-get:*:video/mp4:*", "0:02:00", 0));
        return new ChosenMediaInfo(1, "1", list);
    }

    @Test
    public void librariesLeadThroughTheFolderToTheController() throws Exception {
        MediaLibrarySelectActivity select = Robolectric.buildActivity(MediaLibrarySelectActivity.class).setup().get();
        // The two root containers, Videos and Pictures, added in setUp.
        await("root not browsed", () -> select.items.size() == 2);
        // The videos button opens the list screen with the Videos container's id, 1.
        select.findViewById(R.id.videos).performClick();
        Intent list = shadowOf(select).getNextStartedActivity();
        ContainerTypeInfo info = (ContainerTypeInfo) list.getSerializableExtra("ContainerInfo");
        assertEquals("1", info.getContainerId());

        VideoListActivity videos = Robolectric.buildActivity(VideoListActivity.class, list).setup().get();
        ListView rows = videos.findViewById(R.id.listView);
        // Browsing container 1 returns its one clip.
        await("folder not browsed", () -> rows.getAdapter().getCount() == 1);
        rows.performItemClick(null, 0, 0);
        Intent show = shadowOf(videos).getNextStartedActivity();
        assertEquals(VideoShowActivity.class.getName(), show.getComponent().getClassName());
        SimpleMediaInfo clip = ((ChosenMediaInfo) show.getSerializableExtra("ChosenInfo")).getSimpleList().get(0);
        assertEquals("clip", clip.getName());
        // The clip's URI is the resource URL that add built from its item id.
        assertEquals("http://127.0.0.1:8192/video-1", clip.getUri());
    }

    /** The root holds no audio container: the audio library opens nothing. */
    @Test
    public void libraryWithoutItsContainerOpensNothing() throws Exception {
        MediaLibrarySelectActivity select = Robolectric.buildActivity(MediaLibrarySelectActivity.class).setup().get();
        await("root not browsed", () -> select.items.size() == 2);
        select.findViewById(R.id.audios).performClick();
        // The root has no audio container, so nothing is started and getNextStartedActivity
        // returns null.
        assertNull(shadowOf(select).getNextStartedActivity());
    }

    @Test
    public void imageListShowsThePictures() throws Exception {
        // The first argument is the container id, as getContainerId returned 1 for Videos in the
        // library test, so 2 is the Pictures container.
        Intent intent = new Intent().putExtra("ContainerInfo", new ContainerTypeInfo("2", "3"));
        ImageListActivity images = Robolectric.buildActivity(ImageListActivity.class, intent).setup().get();
        ListView rows = images.findViewById(R.id.lv_image);
        await("pictures not browsed", () -> rows.getAdapter().getCount() == 1);
        // Builds row 0 straight from the adapter to read its name text.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("photo", ((TextView) row.findViewById(R.id.local_image_item_name_tv)).getText().toString());
    }

    @Test
    public void controllerScreensPlayTheChosenItem() throws Exception {
        Intent intent = new Intent().putExtra("ChosenInfo", chosen());

        VideoShowActivity show = Robolectric.buildActivity(VideoShowActivity.class, intent).setup().get();
        // The title shown must be the second entry's.
        await("no title", () -> "second".contentEquals(((TextView) show.findViewById(R.id.music_name)).getText()));
        // no renderer chosen: the remote control bar stays hidden
        assertEquals(View.GONE, show.findViewById(R.id.control).getVisibility());

        VideoPlayActivity play = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        ShadowVideoView video = shadowOf((android.widget.VideoView) play.findViewById(R.id.videoView));
        // ShadowVideoView records the path set on the view, and it must be the second entry's URL.
        assertEquals("http://127.0.0.1:8192/b.mp4", video.getVideoPath());

        MusicShowActivity music = Robolectric.buildActivity(MusicShowActivity.class, intent).setup().get();
        // The music screen starts PlayerService asynchronously, so the test peeks until the start
        // is recorded before taking it.
        await("player not started", () -> shadowOf(music).peekNextStartedService() != null);
        Intent start = shadowOf(music).getNextStartedService();
        assertEquals(PlayerService.class.getName(), start.getComponent().getClassName());
        // The start intent must carry MSG 1 and position 1, the index of the chosen entry.
        assertEquals(1, start.getIntExtra("MSG", 0));
        assertEquals(1, start.getIntExtra("position", -1));
        // progressBar is a static field on MusicShowActivity, and it must be set once the screen
        // is built.
        assertNotNull(MusicShowActivity.progressBar);
    }
}
