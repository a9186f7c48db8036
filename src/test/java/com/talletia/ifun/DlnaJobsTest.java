/*
 * Robolectric tests that drive the app through its launcher screens while a second jUPnP stack on
 * a loopback address plays a TV renderer (or, in one test, another phone's media server) for the
 * phone's control point to find. setUp resets the app's singletons, writes temporary media files,
 * picks a loopback address, launches MainActivity through Host and waits until the phone's UPnP
 * service and local renderer are up. Each test then taps views by id name or visible text, polls
 * with await, and checks results in the TV's AVTransport state, over the phone's HTTP server or in
 * the push-history DAO. tearDown stops both stacks, closes the screens above MainActivity and
 * resets the singletons again, so no test inherits another's state.
 */
package com.talletia.ifun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.media.MediaMetadataRetriever;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.mobileim.lib.model.contact.Contact;
import com.beldevia.pocketbox.upnp.MediaRenderer;
import com.beldevia.pocketbox.upnp.statemachine.PBNoMediaPresent;
import com.beldevia.pocketbox.util.DlnaMediaModelFactory;
import com.talletia.device.DeviceManager;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.activity.ChooseDMRActivity;
import com.talletia.ifun.activity.MainActivity;
import com.talletia.ifun.fragment.LocalDmrFragment;
import com.talletia.ifun.activity.LocalPushHistoryActivity;
import com.talletia.ifun.activity.module_media.DmsMediaActivity;
import com.talletia.ifun.activity.module_media.LocalVideoListActivity;
import com.talletia.ifun.activity.LocalMusicPlayActivity;
import com.talletia.ifun.activity.module_media.LocalAudioListActivity;
import com.talletia.server.MediaContentDirectoryService;
import com.talletia.ifun.activity.LocalImagePlayActivity;
import com.talletia.ifun.activity.module_media.LocalImageListActivity;
import com.talletia.ifun.activity.module_media.LocalMediaActivity;
import com.talletia.ifun.data.local.sqlite.beans.PushHistoryBean;
import com.talletia.ifun.data.local.sqlite.dao.PushHistoryDao;
import com.talletia.Player.DlnaPlayer;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.Player.RemoteMediaPlayer;
import com.talletia.server.MediaServerManager;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.util.ContentBrowseCallback;
import com.talletia.util.DidlUtil;
import com.talletia.ifun.view.BigController;
import com.talletia.util.PreferenceStore;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.android.AndroidUpnpServiceConfiguration;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.avtransport.impl.AVTransportService;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.model.AVTransport;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.VideoItem;
import org.jupnp.util.MimeType;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.avtransport.impl.AVTransportStateMachine;
import org.jupnp.support.avtransport.callback.GetTransportInfo;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.Callable;

/** The DLNA jobs from the phone launcher, with a TV renderer on a second jUPnP stack on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.HostInstrumentation.class)
public class DlnaJobsTest {
    /**
     * Drives the launched screens: launch, tap, find, back, top and stack are all used through it,
     * and tap takes either a view id name or a row's visible text.
     */
    private Host host;
    private MainActivity main;
    /**
     * Null until startTv or browsesNearbyMediaServer creates it, which is why tearDown checks it
     * before shutting it down.
     */
    private UpnpService tvStack;
    /**
     * The same object the TV's stack calls, so tests read and change transport state for instance
     * 0 directly, without going over the network.
     */
    private AVTransportService<AVTransport> tvTransport;
    /**
     * JUnit creates a new instance for each test method, so every test gets a fresh random UDN and
     * with it a fresh TV name.
     */
    private final UDN tvUdn = new UDN(UUID.randomUUID());
    /** Names of their own, since other runs on this machine advertise on loopback too. */
    private final String tvName = "Loopback TV " + tvUdn.getIdentifierString().substring(0, 6);
    /**
     * The exact text the renderer list shows for the TV; find and tap match it, so this suffix
     * must match what the list appends to a recommended device's name.
     */
    private final String tvRow = tvName + "（推荐）";
    private File photo;
    private File video;
    private File music;
    /**
     * Read back in pushesPhotoToChosenTv, where the pushed URL must carry this run's address.
     */
    private String ip;

    /** The app's singletons outlive a test's application: each test starts with new ones. */
    private static void reset(Class<?> cls) throws Exception {
        // getDeclaredField throws NoSuchFieldException when a class has no field named instance,
        // failing setUp before any test runs.
        Field f = cls.getDeclaredField("instance");
        f.setAccessible(true);
        // The field is static, so the receiver argument is ignored and null is passed.
        f.set(null, null);
    }

    private static void resetSingletons() throws Exception {
        // The phone's media server, device list, chosen player and local renderer are all nulled,
        // so the next getInstance builds a new one for this test's application.
        for (Class<?> c : new Class<?>[]{MediaServerManager.class, DeviceManager.class, PlayerManager.class, MediaRenderer.class}) {
            reset(c);
        }
        // Host.services is emptied as well, so no entry from an earlier test carries over.
        Host.services.clear();
    }

    @Before
    public void setUp() throws Exception {
        // Reset first as well as in tearDown, so a test whose tearDown failed leaves nothing
        // behind.
        resetSingletons();
        photo = new File(Files.createTempDirectory("dcim").toFile(), "beach.jpg");
        // 30000 zero bytes: the content is never decoded, only compared byte for byte with what
        // the phone's server returns.
        Files.write(photo.toPath(), new byte[30000]);
        // the phone's media server binds its Wi-Fi address and port 8192: an address of its own per run
        ip = "127.0." + (1 + (int) (Math.random() * 250)) + "." + (2 + (int) (Math.random() * 250));
        // Set before the launch below, which starts the phone stack that setUp then waits for.
        System.setProperty("start.ip", ip);
        video = new File(Files.createTempDirectory("movies").toFile(), "clip.mp4");
        Files.write(video.toPath(), new byte[4096]);
        music = Files.createTempDirectory("music").toFile();
        Files.write(new File(music, "songone.mp3").toPath(), new byte[4096]);
        // Exactly two songs in one folder: songListInPushMode waits for two rows, and the skip
        // tests go from songone to songtwo.
        Files.write(new File(music, "songtwo.mp3").toPath(), new byte[4096]);
        // The four paths given here are the files the image, video and music screens list.
        host = new Host().device(photo.getPath(), video.getPath(), music + "/songone.mp3", music + "/songtwo.mp3");
        PreferenceStore.getInstance().putValue("isShowPushGuide", false);
        // the device's id seeds the UDN of the phone's own renderer: one of its own per run
        PreferenceStore.getInstance().putValue("userid", "dj" + UUID.randomUUID());
        // Every test begins on MainActivity; later screens are pushed on host.stack above it.
        main = (MainActivity) host.launch(MainActivity.class);
        // Discovery, pushes and relays all need both the phone's UPnP service and its own
        // renderer, so no test starts until both are ready.
        await("phone stack", () -> MediaServerManager.getInstance().getUpnpService() != null
                && MediaRenderer.getInstance().getIsLocalMediaRenderReady());
    }

    @After
    public void tearDown() throws Exception {
        // The phone's server is stopped first so its address and port are free for the next test's
        // stack.
        MediaServerManager.getInstance().stop(RuntimeEnvironment.getApplication());
        if (tvStack != null) tvStack.shutdown();
        // close the screens over MainActivity (whose onDestroy ends the process): their timers and subscriptions stop
        for (boolean top = true; host.stack.size() > 1; top = false) {
            try {
                if (top) host.stack.pop().pause().stop().destroy();
                else host.stack.pop().destroy();
            } catch (RuntimeException e) {
                // An exception from one screen is printed, not thrown, so the remaining screens
                // are still closed.
                e.printStackTrace();
            }
        }
        // EventBus's main-thread poster outlives the test: leave its queue empty
        host.run(200);
        // MainActivity is never destroyed here, so it is taken off the default bus to keep it from
        // receiving the next test's events.
        EventBus.getDefault().unregister(main);
        System.clearProperty("start.ip");
        // Reset after the run too, so state built during this test is dropped even when the next
        // setUp fails early.
        resetSingletons();
    }

    private void await(String what, Callable<Boolean> done) throws Exception {
        // A 20-second deadline per wait; the condition is checked before each pump, so one already
        // true returns at once.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            // On timeout the message joins the step's name with host.screen(), the current
            // screen's dump, to show where the flow stopped.
            assertTrue(what + "\n" + host.screen(), System.currentTimeMillis() < deadline);
            // Each round pumps the host and sleeps 50 ms, so UI work and the stacks' network
            // threads both get time between checks.
            host.pump();
            Thread.sleep(50);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> LocalService<T> bind(Class<T> cls, final T impl) {
        // Reads the UPnP annotations on cls to build the service's actions and state variables.
        LocalService<T> service = new AnnotationLocalServiceBinder().read(cls);
        // The manager hands out the given instance instead of creating one, so the object the
        // stack invokes is the one the test holds and inspects.
        service.setManager(new DefaultServiceManager<T>(service, cls) {
            @Override
            protected T createServiceInstance() {
                return impl;
            }
        });
        return service;
    }

    /** The TV: a MediaRenderer over the app's renderer state machine on its own stack. */
    @SuppressWarnings("unchecked")
    private void startTv() throws Exception {
        // the app's renderer state machine (package-private) over the app's states
        tvTransport = new AVTransportService<>((Class) Class.forName("com.beldevia.pocketbox.upnp.PBRendererStateMachine"),
                PBNoMediaPresent.class);
        tvStack = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration());
        tvStack.startup();
        // Adding the LocalDevice to the registry advertises a MediaRenderer:1 with AVTransport and
        // ConnectionManager over this stack; the details give the friendly name the phone lists.
        tvStack.getRegistry().addDevice(new LocalDevice(new DeviceIdentity(tvUdn), new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(tvName, new ManufacturerDetails("多屏推推"), new ModelDetails("PocketBox", "false", "TUITUI_V2")),
                new LocalService<?>[]{bind(AVTransportService.class, tvTransport),
                        bind(ConnectionManagerService.class, new ConnectionManagerService())}));
    }

    /**
     * Matching by UDN ignores any other renderer advertised on loopback; null until the phone's
     * DeviceManager has discovered this TV.
     */
    private Device listedTv() {
        for (Device d : DeviceManager.getInstance().getRenderers()) {
            if (d.getIdentity().getUdn().equals(tvUdn)) return d;
        }
        return null;
    }

    private LocalDmrFragment localDmr() {
        // Valid only while ChooseDMRActivity is on top; the cast throws otherwise, and null comes
        // back when it holds no LocalDmrFragment.
        for (android.support.v4.app.Fragment f : ((ChooseDMRActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (f instanceof LocalDmrFragment) return (LocalDmrFragment) f;
        }
        return null;
    }

    private ListView rendererList() {
        // Assumes localDmr found the fragment and its view exists; otherwise this throws
        // NullPointerException.
        return (ListView) localDmr().getView().findViewById(R.id.listview);
    }

    /** J02: opens ChooseDMRActivity once the TV advertised on loopback is in DeviceManager. */
    private void openChooserWithTv() throws Exception {
        // Starts the TV at most once per test, so helpers that call this after startTv reuse the
        // running stack.
        if (tvStack == null) startTv();
        // An active search makes the TV answer at once instead of waiting for its next
        // advertisement.
        MediaServerManager.getInstance().getUpnpService().getControlPoint().search();
        await("TV not found", () -> listedTv() != null);
        host.tap("frag_projectionScreenNew_tv_deviceName");
        assertTrue(host.top() instanceof ChooseDMRActivity);
        // The chooser fills its list after it opens, so the row is waited for instead of checked
        // once.
        await("TV not listed", () -> host.find(tvRow) != null);
    }

    private String deviceLabel() {
        return ((TextView) host.top().findViewById(R.id.frag_projectionScreenNew_tv_deviceName)).getText().toString();
    }

    /** J02: the TV advertised by a second stack shows in the renderer list. */
    @Test
    public void tvAppearsInRendererList() throws Exception {
        openChooserWithTv();
        View row = host.find(tvRow);
        while (row != null && row != rendererList()) row = row.getParent() instanceof View ? (View) row.getParent() : null;
        assertNotNull("TV not in LocalDmrFragment's list", row);
    }

    /** J02: the renderer list's refresh empties it at once: a tap where the TV's row was chooses nothing. */
    @Test
    public void refreshLeavesNoStaleRendererRow() throws Exception {
        openChooserWithTv();
        // No wait follows: the tap comes straight after the refresh, while the list is empty.
        localDmr().onRefresh(); // what a pull runs once its spinner settles
        host.tap(tvRow);
        // No player chosen proves the tap hit no TV row.
        assertNull(PlayerManager.getInstance().getPlayer());
    }

    /** J14: the remote control opened before a TV is chosen polls the TV that the renderer list then chooses. */
    @Test
    public void remoteControlOpenedBeforeTheTvIsChosenPollsIt() throws Exception {
        startTv();
        MediaServerManager.getInstance().getUpnpService().getControlPoint().search();
        await("TV not found", () -> listedTv() != null);
        // Instance 0 is the single AVTransport instance the tests use throughout.
        UnsignedIntegerFourBytes id = new UnsignedIntegerFourBytes(0);
        tvTransport.setAVTransportURI(id, "http://127.0.0.1:9/online/clip.mp4", "");
        tvTransport.play(id, "1");
        // The TV is started directly through tvTransport, so it is already playing before the
        // phone chooses it.
        await("TV not playing", () -> tvTransport.getTransportInfo(id).getCurrentTransportState() == TransportState.PLAYING);
        host.tap("frag_projectionScreenNew_iv_more");
        host.tap("dialog_more_tools_tv_yaokongqi");
        Dialog controller = ShadowDialog.getLatestDialog();
        assertTrue(controller instanceof BigController && controller.isShowing());
        TextView state = controller.findViewById(R.id.transport_state);
        // With no player set the remote control shows this text.
        assertEquals("未连接设备", state.getText().toString());
        // what the renderer list does on a tap on the TV's row
        PlayerManager.getInstance().setPlayer(new DlnaPlayer(listedTv(), MediaServerManager.getInstance().getUpnpService()));
        EventBus.getDefault().post(new EventMessage.DeviceEvent(listedTv()));
        // The label must switch to the text expected while the TV plays, which only a poll of this
        // TV after the event can produce.
        await("the TV's state not polled", () -> "正在播放".equals(state.getText().toString()));
    }

    /** J03: a tap chooses the TV (the chooser closes, the label names it); a second tap disconnects. */
    @Test
    public void tapChoosesTvAndSecondTapDisconnects() throws Exception {
        openChooserWithTv();
        host.tap(tvRow);
        MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
        assertTrue(player instanceof DlnaPlayer);
        // The chosen player identifies the TV by its UDN's identifier string.
        assertEquals(tvUdn.getIdentifierString(), player.getDeviceAddress());
        assertTrue(host.top() instanceof MainActivity);
        // The label joins its prefix with the TV's friendly name.
        assertEquals("已连接" + tvName, deviceLabel());

        host.tap("frag_projectionScreenNew_tv_deviceName");
        await("TV not listed", () -> host.find(tvRow) != null);
        // A tap on the row of the TV already chosen releases it instead of choosing it again.
        host.tap(tvRow);
        assertNull(PlayerManager.getInstance().getPlayer());
        host.back();
        // After the chooser closes, the label falls back to the unconnected string resource.
        assertEquals(main.getString(R.string.unconnect_device), deviceLabel());
    }

    private void openImageList() throws Exception {
        host.tap("frag_projectionScreenNew_tv_image");
        assertTrue(host.top() instanceof LocalMediaActivity);
        // The folder is the temporary directory, whose name starts with dcim plus a random suffix,
        // so it is unique per run.
        String folder = photo.getParentFile().getName();
        // The media list is loaded after the screen opens, so the folder row is waited for.
        await("no photo folder", () -> host.find(folder) != null);
        host.tap(folder);
        assertTrue(host.top() instanceof LocalImageListActivity);
    }

    /** J04: the photo in the media store is listed and previewed. */
    @Test
    public void browsesAndPreviewsLocalPhoto() throws Exception {
        openImageList();
        host.tap("item_image_list_root");
        assertTrue(String.valueOf(host.top()), host.top() instanceof LocalImagePlayActivity);
        // the local photo is shown from its file: no loading circle stays over it
        assertEquals(View.GONE, host.top().findViewById(R.id.image_detail_progressbar).getVisibility());
    }

    /** J04: the local music player's 下一首 plays the list's next song. */
    @Test
    public void localMusicPlayerSkipsToTheNextSong() throws Exception {
        host.tap("frag_projectionScreenNew_tv_audio");
        await("no music folder", () -> host.find(music.getName()) != null);
        host.tap(music.getName());
        // songone is the file name without its extension, as the music list shows it.
        host.tap("songone");
        assertTrue(String.valueOf(host.top()), host.top() instanceof LocalMusicPlayActivity);
        TextView name = host.top().findViewById(R.id.music_name);
        await("no song", () -> name.getText().toString().equals("songone"));
        host.tap("下一首");
        // The name changes after the skip is handled, so it is polled rather than read once.
        await("not skipped", () -> name.getText().toString().equals("songtwo"));
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // ISO-8859-1 maps each byte to one char and back, so equal strings mean equal bytes;
            // 30000 zero bytes become 30000 NUL chars.
            return new String(in.readAllBytes(), "ISO-8859-1");
        }
    }

    /** J05: in push mode a tap pushes the photo: the TV plays the phone's URL, which serves the file; history is written. */
    @Test
    public void pushesPhotoToChosenTv() throws Exception {
        openChooserWithTv();
        host.tap(tvRow);
        // Push mode is turned on after the TV is chosen and before the image list opens, so the
        // tap on the photo pushes it.
        PreferenceStore.getInstance().putValue("push_mode", 1);
        openImageList();
        host.tap("item_image_list_root");
        UnsignedIntegerFourBytes id = new UnsignedIntegerFourBytes(0);
        await("TV not playing", () -> tvTransport.getTransportInfo(id).getCurrentTransportState() == TransportState.PLAYING);
        String url = tvTransport.getMediaInfo(id).getCurrentURI();
        // The phone's server at this run's ip and port 8192 serves the photo under the item name
        // the phone gave it.
        assertEquals("http://" + ip + ":8192/image-item-1.jpg", url);
        // Fetching the URL proves the phone really serves the file the TV was told to play.
        assertEquals(new String(Files.readAllBytes(photo.toPath()), "ISO-8859-1"), fetch(url));
        PushHistoryDao dao = PushHistoryDao.getInstance(main);
        // History is written asynchronously; the first ten LOCAL_DLNA rows are queried until one
        // appears.
        await("no history", () -> !dao.queryLocalHistory(PushHistoryBean.PushType.LOCAL_DLNA, 0, 10).isEmpty());
    }

    /** J07: another phone's media server on loopback, opened from the nearby list, fills DmsMediaActivity's image tab. */
    @Test
    @SuppressWarnings("unchecked")
    public void browsesNearbyMediaServer() throws Exception {
        // Loopback TV plus a space is 12 characters, so this keeps the six-character UDN prefix:
        // Loopback TV 1a2b3c gives Other Phone 1a2b3c.
        String otherPhone = "Other Phone " + tvName.substring(12);
        // Held in tvStack so tearDown shuts this server's stack down too.
        tvStack = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration());
        tvStack.startup();
        // its content directory serves the same scanned media (one JVM, one MediaDirectory)
        tvStack.getRegistry().addDevice(new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())),
                new UDADeviceType("MediaServer", 1), new DeviceDetails(otherPhone),
                new LocalService<?>[]{bind(MediaContentDirectoryService.class, new MediaContentDirectoryService())}));
        MediaServerManager.getInstance().getUpnpService().getControlPoint().search();
        // The nearby list shows the server by its friendly name once a search has found it.
        await("server not listed", () -> host.find(otherPhone) != null);
        host.tap(otherPhone);
        assertTrue(host.top() instanceof DmsMediaActivity);
        String folder = photo.getParentFile().getName();
        await("photo folder not browsed", () -> host.screen().contains(folder));
        // the other phone's folder has this phone's folder id; its cover is not this phone's photo
        Object cover = host.find("item_dms_image_list_container_pic").getTag(R.string.default_imageloader_url);
        assertNotNull(cover);
        // A cover ending in the local path would mean the folder was resolved on this phone
        // instead of through the other server.
        assertFalse(cover.toString().endsWith(photo.getPath()));
        host.tap(folder); // a tap on the folder's name enters it; its photo is a row that opens the viewer
        await("photo row not shown", () -> host.find("item_dms_image_list_pic") != null && host.find("item_dms_image_list_pic").isShown());
        host.tap("item_dms_image_list_pic");
        assertTrue(host.top() instanceof LocalImagePlayActivity);
    }

    /**
     * Set by onBrowsed while the test is registered on the bus; read right after the callback
     * returns.
     */
    private EventMessage.ServerStatusEvent browsed;

    @Subscribe
    public void onBrowsed(EventMessage.ServerStatusEvent event) {
        // Subscribers registered with a plain @Subscribe are called on the posting thread, so an
        // event posted during received is stored before it returns.
        browsed = event;
    }

    /** J07: a media server's video without a size is listed (size -1), and so is the video after it. */
    @Test
    public void browseListsVideoWithoutSize() throws Exception {
        DIDLContent didl = new DIDLContent();
        // Res with a null size: the case under test.
        didl.addItem(new VideoItem("v1", "0", "nosize", "", new Res(new MimeType("video", "mp4"), null, "http://127.0.0.1:9/nosize.mp4")));
        // A sized video after the unsized one shows that one missing size does not cut off the
        // rest of the list.
        didl.addItem(new VideoItem("v2", "0", "sized", "", new Res(new MimeType("video", "mp4"), 4096L, "http://127.0.0.1:9/sized.mp4")));
        // No network is used: the callback's received is called directly with DIDL built here for
        // container 0, and video-item- is the prefix passed for its items.
        ContentBrowseCallback browse = new ContentBrowseCallback(bind(MediaContentDirectoryService.class,
                new MediaContentDirectoryService()), "0", false, "video-item-");
        EventBus.getDefault().register(this);
        try {
            browse.received(browse.getActionInvocation(), didl);
        } finally {
            // Unregistered in finally, so a failing callback does not leave the test subscribed
            // for later posts.
            EventBus.getDefault().unregister(this);
        }
        assertEquals(2, browsed.getServer().getMediaItems().size());
        // The unsized video is kept and reported with size -1.
        assertEquals(-1, browsed.getServer().getMediaItems().get(0).getSize());
    }

    /** J09: a control point pushes to the phone's own renderer; the phone forwards the push to the chosen TV. */
    @Test
    public void pushToPhoneRendererIsRelayedToTv() throws Exception {
        // relayToTv makes every assertion this test needs.
        relayToTv();
    }

    /** J09: state queries on the phone's renderer answer with the chosen TV's state and position. */
    @Test
    public void phoneRendererAnswersWithTvState() throws Exception {
        Service<?, ?> avt = relayToTv();
        UnsignedIntegerFourBytes id = new UnsignedIntegerFourBytes(0);
        // The TV is paused and its position set directly, so any answer from the phone's renderer
        // showing them must have come from the TV.
        tvTransport.pause(id);
        tvAt("", "00:01:07");
        AtomicReference<TransportInfo> state = new AtomicReference<>();
        AtomicReference<PositionInfo> position = new AtomicReference<>();
        await("TV state not answered", () -> {
            // Failures are ignored: each round sends fresh queries, and await retries until the
            // deadline.
            tvStack.getControlPoint().execute(new GetTransportInfo(avt) {
                @Override
                public void received(ActionInvocation invocation, TransportInfo info) {
                    state.set(info);
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                }
            });
            askPosition(avt, position);
            // Gives the two asynchronous answers time to arrive before they are checked.
            Thread.sleep(300);
            return state.get() != null && state.get().getCurrentTransportState() == TransportState.PAUSED_PLAYBACK
                    && position.get() != null && "00:01:07".equals(position.get().getRelTime());
        });
    }

    /** J09: with a TV bound over IM chosen, position queries on the phone's renderer answer what the TV reported. */
    @Test
    public void phoneRendererAnswersWithImTvPosition() throws Exception {
        Service<?, ?> avt = relayToTv();
        // Replaces the DLNA player chosen by relayToTv with an IM-bound player, so position
        // answers must come from RemoteMediaPlayer.
        PlayerManager.getInstance().setPlayer(new RemoteMediaPlayer(new Contact("tv1", "YOUR_APP_KEY", "TV", "", "")));
        // Track 1 of three minutes with relative and absolute time both at 00:01:07, which the
        // renderer's answer must carry.
        RemoteMediaPlayer.positionInfo = new PositionInfo(1, "00:03:00", "", "", "00:01:07", "00:01:07", 0, 0);
        AtomicReference<PositionInfo> position = new AtomicReference<>();
        try {
            await("IM TV position not answered", () -> {
                askPosition(avt, position);
                Thread.sleep(300);
                return position.get() != null && "00:01:07".equals(position.get().getRelTime());
            });
        } finally {
            // positionInfo is static, so it is cleared in finally to keep it out of later tests.
            RemoteMediaPlayer.positionInfo = null;
        }
    }

    /** Asks the phone's renderer for its position; the answer lands in position. */
    private void askPosition(Service<?, ?> avt, AtomicReference<PositionInfo> position) {
        // Asynchronous: the answer lands in position later, and failures are ignored so callers
        // can ask again.
        tvStack.getControlPoint().execute(new GetPositionInfo(avt) {
            @Override
            public void received(ActionInvocation invocation, PositionInfo info) {
                position.set(info);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
    }

    /** The TV's player reports this position in a 3-minute track. */
    private void tvAt(String uri, String time) throws Exception {
        // Reflection reaches findStateMachine to get the state machine behind instance 0.
        Method find = AVTransportService.class.getDeclaredMethod("findStateMachine", UnsignedIntegerFourBytes.class);
        find.setAccessible(true);
        ((AVTransportStateMachine) find.invoke(tvTransport, new UnsignedIntegerFourBytes(0))).getCurrentState()
                .getTransport().setPositionInfo(new PositionInfo(1, "00:03:00", "", uri, time, time, 0, 0));
    }

    /** J06: the TV chosen, push mode on, the music folder's two songs listed. */
    private RecyclerView songListInPushMode() throws Exception {
        // Chooses the TV before push mode is on, then opens the music folder's list.
        openChooserWithTv();
        host.tap(tvRow);
        PreferenceStore.getInstance().putValue("push_mode", 1);
        host.tap("frag_projectionScreenNew_tv_audio");
        await("no music folder", () -> host.find(music.getName()) != null);
        host.tap(music.getName());
        assertTrue(String.valueOf(host.top()), host.top() instanceof LocalAudioListActivity);
        RecyclerView songs = (RecyclerView) host.top().findViewById(R.id.act_audiolist_recyclerView);
        // Two children, one per song written in setUp.
        await("songs not listed", () -> songs.getChildCount() == 2);
        return songs;
    }

    /** J06: a pushed song's position comes back to the list's controller; at its end the phone pushes the next song. */
    @Test
    public void songPositionShownAndNextSongPushedAtEnd() throws Exception {
        RecyclerView songs = songListInPushMode();
        songs.getChildAt(0).performClick();
        UnsignedIntegerFourBytes id = new UnsignedIntegerFourBytes(0);
        await("not playing", () -> tvTransport.getTransportInfo(id).getCurrentTransportState() == TransportState.PLAYING);
        // The pushed song's URI is kept to compare with what the phone pushes next.
        String first = tvTransport.getMediaInfo(id).getCurrentURI();
        tvAt(first, "00:01:07");
        TextView time = (TextView) host.top().findViewById(R.id.act_audiolist_controller).findViewById(R.id.tv_curtime);
        await("position not shown", () -> "00:01:07".equals(time.getText().toString()));
        // The list must still have height and rows while the controller shows the position.
        assertTrue("the controller hides the songs", songs.getHeight() > 0 && songs.getChildCount() > 0);
        // 180000 ms is three minutes, matching the track duration tvAt reports, so 00:02:59 is one
        // second before the end.
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_DURATION, "180000");
        tvAt(first, "00:02:59");
        // A new URI in PLAYING state shows the phone pushed the next song on its own.
        await("next song not pushed", () -> !first.equals(tvTransport.getMediaInfo(id).getCurrentURI())
                && tvTransport.getTransportInfo(id).getCurrentTransportState() == TransportState.PLAYING);
        assertTrue(tvTransport.getMediaInfo(id).getCurrentURI().endsWith(".mp3"));
    }

    /** J06: the last song's end is seen on several ticks; 上一首 then plays that song again. */
    @Test
    public void previousAfterTheLastSongsEndPlaysItAgain() throws Exception {
        // Child 1 is the last of the two songs.
        songListInPushMode().getChildAt(1).performClick();
        UnsignedIntegerFourBytes id = new UnsignedIntegerFourBytes(0);
        await("not playing", () -> tvTransport.getTransportInfo(id).getCurrentTransportState() == TransportState.PLAYING);
        String last = tvTransport.getMediaInfo(id).getCurrentURI();
        ShadowMediaMetadataRetriever.addMetadata(last, MediaMetadataRetriever.METADATA_KEY_DURATION, "180000");
        tvAt(last, "00:02:59");
        // Long enough for the end to be seen on several ticks before the stop.
        Thread.sleep(4500);
        tvTransport.stop(id); // the song is over
        // Called on the player directly, while the TV is stopped after the last song.
        PlayerManager.getInstance().getPlayer().playPrevious();
        await("last song not pushed again", () -> last.equals(tvTransport.getMediaInfo(id).getCurrentURI())
                && tvTransport.getTransportInfo(id).getCurrentTransportState() == TransportState.PLAYING);
    }

    private Service<?, ?> relayToTv() throws Exception {
        openChooserWithTv();
        host.tap(tvRow);
        // The phone's renderer UDN is derived from this string, so the TV's stack can look it up
        // without a name.
        UDN phoneRenderer = DidlUtil.createUdn("PocketBox Renderer v1");
        // The search runs from the TV's stack, which plays the outside control point here.
        tvStack.getControlPoint().search();
        await("phone renderer not found", () -> tvStack.getRegistry().getRemoteDevice(phoneRenderer, true) != null);
        Service<?, ?> avt = tvStack.getRegistry().getRemoteDevice(phoneRenderer, true).findService(new UDAServiceId("AVTransport"));
        String url = "http://127.0.0.1:9/online/clip.mp4";
        // Only SetAVTransportURI is sent; the await requires the TV to get the same URL and be
        // playing, so the phone's relay must also start playback.
        tvStack.getControlPoint().execute(new SetAVTransportURI(avt, url, "") {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
        UnsignedIntegerFourBytes id = new UnsignedIntegerFourBytes(0);
        await("not relayed", () -> url.equals(tvTransport.getMediaInfo(id).getCurrentURI())
                && tvTransport.getTransportInfo(id).getCurrentTransportState() == TransportState.PLAYING);
        // The phone renderer's AVTransport is returned for further queries from the TV's stack.
        return avt;
    }

    /**
     * A LOCAL_DLNA image row at /sdcard/name with empty ids; time sets its push time.
     */
    private static PushHistoryBean history(String name, long time) {
        PushHistoryBean bean = new PushHistoryBean();
        bean.setUserId("");
        bean.setFileName(name);
        bean.setFilePath("/sdcard/" + name);
        bean.setThumbnailPath("");
        bean.setFromDeviceId("");
        bean.setToDeviceId("");
        bean.setPushTime(time);
        bean.setMediaType(PushHistoryBean.MediaType.IMAGE);
        bean.setFromType(PushHistoryBean.FromType.LOCAL_SOURCE);
        bean.setPushType(PushHistoryBean.PushType.LOCAL_DLNA);
        return bean;
    }

    /** J10: MineFragment opens the local push history: rows listed, one deleted by a long press, the rest cleared. */
    @Test
    public void pushHistoryListsDeletesAndClears() throws Exception {
        PushHistoryDao dao = PushHistoryDao.getInstance(main);
        // Cleared first so only the rows inserted here are on the screen and in the counts.
        dao.clearHistoryOfType(PushHistoryBean.PushType.LOCAL_DLNA);
        dao.insertHistory(history("first.jpg", 1000));
        dao.insertHistory(history("second.jpg", 2000));
        host.tap("rl_mine_tab");
        host.tap("frag_mine_include_local_history");
        assertTrue(host.top() instanceof LocalPushHistoryActivity);
        await("rows not listed", () -> host.find("first.jpg") != null && host.find("second.jpg") != null);

        View row = host.find("first.jpg");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performLongClick();
        // The positive button confirms the delete the long press asked about.
        host.tap("ios_dialog_positive_btn");
        await("row not deleted", () -> dao.queryLocalHistory(PushHistoryBean.PushType.LOCAL_DLNA, 0, 10).size() == 1);
        assertNull(host.find("first.jpg"));

        // The title's right button asks to clear all rows, confirmed by the next tap.
        host.tap("common_title_right_tv");
        host.tap("ios_dialog_positive_btn");
        await("not cleared", () -> dao.queryLocalHistory(PushHistoryBean.PushType.LOCAL_DLNA, 0, 10).isEmpty()
                && host.find("second.jpg") == null);
    }

    /** J10: a history row pushes its file again; the TV gets metadata that parses, with the file's name. */
    @Test
    public void historyRowPushesAgainWithItsName() throws Exception {
        openChooserWithTv();
        host.tap(tvRow);
        PushHistoryDao dao = PushHistoryDao.getInstance(main);
        dao.clearHistoryOfType(PushHistoryBean.PushType.LOCAL_DLNA);
        // The name has no extension while the path points at the real photo, so the title the TV
        // gets must come from the row's name.
        PushHistoryBean bean = history("beach", System.currentTimeMillis());
        bean.setFilePath(photo.getPath());
        dao.insertHistory(bean);
        host.tap("rl_mine_tab");
        host.tap("frag_mine_include_local_history");
        await("row not listed", () -> host.find("beach") != null);
        host.tap("beach");
        UnsignedIntegerFourBytes id = new UnsignedIntegerFourBytes(0);
        // The TV's current metadata must parse as DIDL and carry the row's name as its title.
        await("not pushed again", () -> "beach".equals(DlnaMediaModelFactory.createFromMetaData(
                tvTransport.getMediaInfo(id).getCurrentURIMetaData()).getTitle()));
    }

    /** J06: the list's controller pauses and resumes the pushed video on the TV and shows its state. */
    @Test
    public void controllerPausesAndResumesTv() throws Exception {
        openChooserWithTv();
        host.tap(tvRow);
        PreferenceStore.getInstance().putValue("push_mode", 1);
        host.tap("frag_projectionScreenNew_tv_video");
        String folder = video.getParentFile().getName();
        await("no video folder", () -> host.find(folder) != null);
        host.tap(folder);
        assertTrue(host.top() instanceof LocalVideoListActivity);
        host.tap("item_video_list_root");
        UnsignedIntegerFourBytes id = new UnsignedIntegerFourBytes(0);
        // Both the TV's state and the controller's label must agree before the taps start.
        await("not playing", () -> tvTransport.getTransportInfo(id).getCurrentTransportState() == TransportState.PLAYING
                && "正在播放".equals(controllerState()));
        // The play button toggles: the first tap pauses the TV, the second resumes it.
        host.tap("play");
        await("not paused", () -> tvTransport.getTransportInfo(id).getCurrentTransportState() == TransportState.PAUSED_PLAYBACK
                && "暂停播放".equals(controllerState()));
        host.tap("play");
        await("not resumed", () -> tvTransport.getTransportInfo(id).getCurrentTransportState() == TransportState.PLAYING
                && "正在播放".equals(controllerState()));
    }

    private String controllerState() {
        // Valid only while LocalVideoListActivity is on top; it reads the state label inside the
        // video list's controller.
        return ((TextView) host.top().findViewById(R.id.act_videolist_controller).findViewById(R.id.transport_state)).getText().toString();
    }
}
