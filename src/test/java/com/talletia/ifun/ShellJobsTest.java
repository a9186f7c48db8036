/*
 * Drives the app's main screen end to end under Robolectric. Each test resets the app's singletons
 * and the EventBus default instance, starts a local HTTP server, and routes the app's plain HTTP
 * traffic to it through the proxy system properties. It then launches activities through Host and
 * waits for background work by polling with await. Catcher is registered on the fresh bus, so it
 * records text and progress events posted during the test. The projection test builds a second
 * UPnP stack that acts as the TV and finds it in DeviceManager's renderer list. tearDown undoes
 * all of this: it stops both stacks, signs out, deletes stored messages and clears the properties.
 */
package com.talletia.ifun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.beldevia.pocketbox.upnp.MediaRenderer;
import com.beldevia.pocketbox.upnp.statemachine.PBNoMediaPresent;
import com.talletia.Player.DlnaPlayer;
import com.talletia.device.DeviceManager;
import com.talletia.device.PlayerManager;
import com.talletia.http.ThirdAppListDownloader;
import com.talletia.http.filter.SensitiveWordsDownloader;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.activity.BaseWebviewActivity;
import com.talletia.ifun.activity.DanmuActivity;
import com.talletia.ifun.activity.MainActivity;
import com.talletia.ifun.activity.SetActivity;
import com.talletia.ifun.bean.ThirdAppBean;
import com.talletia.ifun.data.local.sqlite.beans.PushMsgBean;
import com.talletia.ifun.data.local.sqlite.dao.PushMessageDao;
import com.talletia.ifun.fragment.MessageFragment;
import com.talletia.ifun.fragment.ProjectionScreenFragment2;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.server.ExtraService;
import com.talletia.ifun.view.ActiveDialog;
import com.talletia.ifun.view.BigController;
import com.talletia.ifun.view.InstallPcGuideDialog;
import com.talletia.ifun.view.MoreToolsDialog;
import com.talletia.ifun.view.OnlineProjectionDeviceChooseDialog;
import com.talletia.ifun.view.ProjectionGuideDialog;
import com.talletia.server.MediaServerManager;
import com.talletia.util.PreferenceStore;
import com.talletia.util.download.DownloadManager;
import com.talletia.util.download.Downloader;
import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.Callable;

import stubserver.StandInServer;

/** The phone's home shell (J01), its projection tools (J14) and the app update (J20), from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.HostInstrumentation.class)
public class ShellJobsTest {
    /**
     * JUnit builds a new instance of the class for each test method, so these fields, including
     * the random tvUdn, are fresh in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setUp points http.proxyHost and http.proxyPort at this server, so the app's HTTP requests
     * reach it instead of the network.
     */
    private StandInServer server;
    private Host host;
    private MainActivity main;
    /**
     * Set only by tests that sign in; tearDown uses it to delete this user's type "1" push
     * messages and skips that step while it is null.
     */
    private String uid;
    /**
     * Stays null unless startTv ran; tearDown shuts it down only in that case.
     */
    private UpnpService tvStack;
    /**
     * listedTv matches renderers by this UDN to find the TV among any other devices that are
     * discovered.
     */
    private final UDN tvUdn = new UDN(UUID.randomUUID());

    /** Catches what the app posts for the TV's player and the download's progress. */
    public static class Catcher {
        /**
         * Written by the subscriber and read by the test thread while await polls; volatile makes
         * a write from another posting thread visible to that thread.
         */
        volatile String danmaku;
        /**
         * Holds the highest position seen, not the latest one; the update test compares it with
         * the saved APK's length.
         */
        volatile long progress;

        @Subscribe
        public void on(EventMessage.TextEvent e) {
            danmaku = e.getText();
        }

        @Subscribe
        public void on(EventMessage.ProgressEvent e) {
            // Math.max keeps a late or out-of-order event from lowering the value: positions 4096
            // and then 2048 leave 4096.
            progress = Math.max(progress, e.position);
        }
    }

    private final Catcher catcher = new Catcher();

    @Before
    public void setUp() throws Exception {
        // Reflection clears each class's static instance field, so the next getInstance builds a
        // new object for this test's application instead of reusing the previous test's state.
        for (Class<?> c : new Class<?>[]{MediaServerManager.class, DeviceManager.class, PlayerManager.class, MediaRenderer.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Drops services that Host recorded in an earlier test.
        Host.services.clear();
        // the app's singletons and the event bus outlive a test's application: each test starts with new ones
        PreferenceStore.instance = null;
        // With defaultInstance null, EventBus.getDefault creates a new bus, so a sticky
        // VisibilityEvent left by an earlier test cannot satisfy this test's await.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // Port 0 lets the system choose a free port, which getPort then reports for the proxy
        // property.
        server = StandInServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // an address of its own, so that the media server's fixed port is free while other runs use theirs
        System.setProperty("start.ip", "127.0.31.13");
        host = new Host().device();
        // Registered only after the bus reset above; registering earlier would attach Catcher to
        // the discarded bus.
        EventBus.getDefault().register(catcher);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(catcher);
        // Stops the UPnP stack and media server that launchMain started, so the next test can
        // start its own.
        MediaServerManager.getInstance().stop(app);
        if (tvStack != null) tvStack.shutdown();
        // Signing out leaves nobody signed in for the next test, which the first-start test relies
        // on.
        UserManager.getInstance().logout();
        if (uid != null) PushMessageDao.getInstance(app).clearMessagesOfType(uid, "1");
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Clearing a property that was never set does nothing, so this is also safe for tests that
        // do not offer an update.
        System.clearProperty("stubserver.latestVersion");
        System.clearProperty("start.ip");
        // Reset again so that preferences written during the test, such as isShowPushGuide, are
        // not carried into the next test through the singleton.
        PreferenceStore.instance = null;
    }

    /**
     * Calls done repeatedly and pumps Host between calls, about every 20 ms, so main-looper work
     * and posted results can progress; it fails with the message what after 20 seconds.
     */
    private void await(String what, Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            // This assertion fails only while done is still false once the deadline has passed.
            assertTrue(what, System.currentTimeMillis() < deadline);
            host.pump();
            Thread.sleep(20);
        }
    }

    /** Registers a phone user at the server; what the register screen starts afterwards is not followed. */
    private String signIn(String phone) throws Exception {
        // The loop below idles the main looper up to 400 times with 20 ms sleeps, about 8 seconds,
        // until the login completes.
        Host.sendRegistration(phone);
        for (int i = 0; i < 400 && !UserManager.getInstance().isLoggedIn(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("signed in", UserManager.getInstance().isLoggedIn());
        // Drains every activity the registration started, so later getNextStartedActivity calls,
        // such as the one in awaitInstallIntent, see only later starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // not followed
        }
        return UserManager.getInstance().getUserInfo().uid;
    }

    private void launchMain() throws Exception {
        main = (MainActivity) host.launch(MainActivity.class);
        // launchMain returns only once the app's UPnP service exists and the phone's own renderer
        // reports ready; tests that look for renderers or start the TV depend on this.
        await("UPnP stack", () -> MediaServerManager.getInstance().getUpnpService() != null);
        await("the phone's renderer", () -> MediaRenderer.getInstance().getIsLocalMediaRenderReady());
    }

    /** The TV: a MediaRenderer over the app's renderer state machine on its own stack on loopback. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void startTv() throws Exception {
        // The state machine class is loaded by name and cast to a raw Class, which is why the
        // method suppresses unchecked and rawtypes warnings; PBNoMediaPresent is the state the
        // transport starts in.
        final AVTransportService<AVTransport> transport = new AVTransportService<>(
                (Class) Class.forName("com.beldevia.pocketbox.upnp.PBRendererStateMachine"), PBNoMediaPresent.class);
        LocalService<AVTransportService> av = new AnnotationLocalServiceBinder().read(AVTransportService.class);
        // The manager is overridden to hand out the single transport built above, instead of
        // creating its own service instance.
        av.setManager(new DefaultServiceManager<AVTransportService>(av, AVTransportService.class) {
            @Override
            protected AVTransportService createServiceInstance() {
                return transport;
            }
        });
        LocalService<ConnectionManagerService> cm = new AnnotationLocalServiceBinder().read(ConnectionManagerService.class);
        cm.setManager(new DefaultServiceManager<>(cm, ConnectionManagerService.class));
        // This is a stack separate from the app's, so the app has to discover the TV the way it
        // would discover another device on the network.
        tvStack = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration());
        tvStack.startup();
        // Adding the MediaRenderer device with both services to the registry advertises it, which
        // is how DeviceManager comes to list it.
        tvStack.getRegistry().addDevice(new LocalDevice(new DeviceIdentity(tvUdn), new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails("Loopback TV", new ManufacturerDetails("多屏推推"), new ModelDetails("PocketBox", "false", "TUITUI_V2")),
                new LocalService<?>[]{av, cm}));
    }

    /**
     * Returns the TV's index in DeviceManager's renderer list, which the projection test uses as
     * the chooser's list position, or -1 if the TV is not listed yet.
     */
    private int listedTv() {
        int i = 0;
        for (Device d : DeviceManager.getInstance().getRenderers()) {
            if (d.getIdentity().getUdn().equals(tvUdn)) return i;
            i++;
        }
        return -1;
    }

    /** The download's end: the activity it starts, the installer's. */
    private Intent awaitInstallIntent() throws Exception {
        // Makes up to 1000 rounds of about 20 ms each, roughly 20 seconds; each round idles the
        // main looper and takes the next started activity.
        Intent install = null;
        for (int i = 0; i < 1000 && install == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull("install intent", install);
        return install;
    }

    /**
     * Returns null both when no dialog was shown and when the latest one was dismissed, so tests
     * can also check that a dialog has closed.
     */
    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /**
     * String.valueOf turns null text into "null" instead of throwing.
     */
    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /** J01: start work, unread badge, tab switching, double back. */
    @Test
    public void startRunsUpnpUpdateCheckListDownloadsBadgeTabsAndDoubleBack() throws Exception {
        uid = signIn("13900000001");
        // Stores three unread messages of type "1" for this user, which is why the badge below is
        // expected to read "3".
        for (int i = 0; i < 3; i++) {
            PushMsgBean m = new PushMsgBean();
            m.byReplierUid = uid;
            m.msgType = "1";
            PushMessageDao.getInstance(app).insertMessage(m);
        }
        launchMain();
        // The sticky VisibilityEvent marks the end of the update check, and the two cached lists
        // mark the end of both list downloads.
        await("update check and both lists", () -> EventBus.getDefault().getStickyEvent(EventMessage.VisibilityEvent.class) != null
                && ThirdAppListDownloader.readThirdAppList() != null && SensitiveWordsDownloader.openCachedWords() != null);
        // the server offers the running version: no update
        assertFalse(EventBus.getDefault().getStickyEvent(EventMessage.VisibilityEvent.class).getVisible());
        assertTrue(ThirdAppListDownloader.readThirdAppList().contains("短视频应用"));
        TextView badge = main.findViewById(R.id.tv_message_tab_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());

        // Host.tap looks up the view by its id name and returns false if it finds nothing to tap.
        assertTrue(host.tap("rl_message_tab"));
        assertTrue(main.findViewById(R.id.tv_message_tab).isSelected());
        assertFalse(main.findViewById(R.id.tv_projection_screen_tab).isSelected());
        // After the switch, the message fragment must be visible and the projection fragment
        // hidden.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageFragment) assertFalse(f.isHidden());
            if (f instanceof ProjectionScreenFragment2) assertTrue(f.isHidden());
        }

        // MainActivity.onDestroy ends the process, so the second press is only checked to finish
        main.onBackPressed();
        // Idling lets the toast from the first press appear before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** J01: the first start with nobody signed in: the push guide, then the activity pop-over. */
    @Test
    public void firstStartWithNobodySignedInShowsThePopOverAfterTheGuide() throws Exception {
        // Nobody is signed in and isShowPushGuide has not been set, so the push guide appears
        // first.
        launchMain();
        await("update check", () -> EventBus.getDefault().getStickyEvent(EventMessage.VisibilityEvent.class) != null);
        // Taps the guide's three steps by their label text in this order; each one must be found.
        for (String step : new String[]{"扫码绑定电视", "更多工具", "在线视频投屏"}) assertTrue(host.tap(step));
        await("activity pop-over", () -> dialog() instanceof ActiveDialog);
    }

    /** J14: the online-app grid, its renderer chooser and guide, the activity pop-over, the PC guide and the tools. */
    @Test
    public void projectionToolsOpenFromTheProjectionTab() throws Exception {
        // The list is downloaded before launch so the test can parse it and know the expected grid
        // size and app names.
        ThirdAppListDownloader.downloadThirdAppList();
        await("app list", () -> ThirdAppListDownloader.readThirdAppList() != null);
        ThirdAppBean apps = JSON.parseObject(ThirdAppListDownloader.readThirdAppList(), ThirdAppBean.class);
        signIn("13900000002");
        // Turning the push guide off lets the activity pop-over appear without the guide steps in
        // front of it.
        PreferenceStore.getInstance().putValue("isShowPushGuide", false);
        launchMain();
        startTv();
        await("the TV listed", () -> listedTv() >= 0);

        // no update, so the activity pop-over asks the server and opens its page
        await("activity pop-over", () -> dialog() instanceof ActiveDialog);
        assertTrue(host.tap("show_detail"));
        assertTrue(host.top() instanceof BaseWebviewActivity);
        host.back();
        assertTrue(host.top() instanceof MainActivity);

        RecyclerView grid = main.findViewById(R.id.frag_projectionScreenNew_recyclerview_online);
        // The server's list holds five apps, and the grid shows one item for each.
        assertEquals(5, apps.getAppList().size());
        assertEquals(5, grid.getAdapter().getItemCount());
        // Index 4 is the last of the five apps.
        String name = apps.getAppList().get(4).getName();
        assertTrue(host.tap(name));
        Dialog chooser = dialog();
        assertTrue(chooser instanceof OnlineProjectionDeviceChooseDialog);
        ListView renderers = chooser.findViewById(R.id.dialog_online_projection_device_choose_recyclerview);
        int tv = listedTv();
        // Passes the TV's index as both position and id, which assumes the chooser lists renderers
        // in DeviceManager's order.
        renderers.performItemClick(null, tv, tv);
        // Pumping lets the selection take effect before the player type is checked.
        host.pump();
        assertTrue(PlayerManager.getInstance().getPlayer() instanceof DlnaPlayer);
        assertTrue(dialog() instanceof ProjectionGuideDialog);
        // The guide's install hint is a fixed prefix followed by the chosen app's name.
        assertEquals("下载" + name, text(dialog().getWindow().getDecorView(), R.id.dialog_projection_guide_tv_hint_install));
        host.tap("dialog_projection_guide_iv_close");

        assertTrue(host.tap("我的电脑"));
        assertTrue(dialog() instanceof InstallPcGuideDialog);
        host.tap("confirm");
        // The confirm button closes the PC guide, so dialog() finds no showing dialog.
        assertEquals(null, dialog());

        assertTrue(host.tap("frag_projectionScreenNew_iv_more"));
        assertTrue(dialog() instanceof MoreToolsDialog);
        host.tap("dialog_more_tools_tv_yaokongqi");
        assertTrue(dialog() instanceof BigController);
        dialog().dismiss();

        host.tap("frag_projectionScreenNew_iv_more");
        host.tap("dialog_more_tools_tv_camear");
        // the host's camera takes the picture into the file CameraActivity gave it, and the app is back
        assertTrue(host.top() instanceof MainActivity);
        // Exactly one non-empty file must exist in DCIM/Camera.
        File[] photos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles();
        assertTrue(photos != null && photos.length == 1 && photos[0].length() > 0);

        host.tap("frag_projectionScreenNew_iv_more");
        host.tap("dialog_more_tools_tv_danmu");
        assertTrue(host.top() instanceof DanmuActivity);
        assertTrue(host.type("bottom_comment_layout_edittext", "前方高能"));
        host.tap("bottom_comment_layout_send_image");
        // The sent text reaches the renderer as a TextEvent, which Catcher records.
        await("danmaku on the renderer", () -> "前方高能".equals(catcher.danmaku));
    }

    /** J20: update offered → dialog → the settings screen's check → download with progress → install intent. */
    @Test
    public void offeredUpdateDownloadsAndLeadsToTheInstallIntent() throws Exception {
        // "1.10.0" is newer than "1.9.0" (as strings it would be older)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9.0";
        // The server reports this property as the latest version, so the app sees an update.
        System.setProperty("stubserver.latestVersion", "1.10.0");
        launchMain();
        await("update dialog", () -> dialog() != null);
        assertEquals("1.10.0", text(dialog().getWindow().getDecorView(), R.id.version));
        host.tap("cancel");

        main.startActivity(new Intent(main, SetActivity.class));
        host.pump();
        assertTrue(host.top() instanceof SetActivity);
        View bar = host.top().findViewById(R.id.progressBar);
        // Resetting keeps dialog() from returning the cancelled update dialog, so the await below
        // waits for the dialog of the manual check.
        ShadowDialog.reset();
        host.tap("versionUpdate");
        // The bar shows while the manual check runs and turns GONE when its dialog appears.
        assertEquals(View.VISIBLE, bar.getVisibility());
        await("manual check", () -> dialog() != null && bar.getVisibility() == View.GONE);

        dialog().findViewById(R.id.confirm).performClick();
        // Confirming starts the download in ExtraService, which Host then runs.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(ExtraService.class.getName(), download.getComponent().getClassName());
        Host.service(download, true);
        Intent install = awaitInstallIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed to the installer through the app's FileProvider authority.
        assertEquals("com.talletia.ifun.fileprovider", install.getData().getAuthority());
        File apk = new File(Environment.getExternalStorageDirectory(), "download/duoping_1.10.0.apk");
        assertEquals(apk.getName(), install.getData().getLastPathSegment());
        // The highest reported position equals the file's length, which shows that progress was
        // reported up to the end.
        assertEquals(apk.length(), catcher.progress);
        byte[] head = java.nio.file.Files.readAllBytes(apk.toPath());
        // The first two bytes of an APK are the ZIP signature 'P' 'K'.
        assertEquals('P', head[0]);
        assertEquals('K', head[1]);
    }

    /** J20: a partly downloaded APK, from a server that ignores the range and sends it whole, is saved once, not appended to. */
    @Test
    public void partlyDownloadedUpdateIsReplacedByTheWholeFile() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9.0";
        System.setProperty("stubserver.latestVersion", "1.10.0");
        File apk = new File(Environment.getExternalStorageDirectory(), "download/duoping_1.10.0.apk");
        apk.getParentFile().mkdirs();
        // Writes 100 zero bytes as a partial download of the APK.
        java.nio.file.Files.write(apk.toPath(), new byte[100]);
        launchMain();
        await("update dialog", () -> dialog() != null);
        dialog().findViewById(R.id.confirm).performClick();
        Intent download = shadowOf(app).getNextStartedService();
        // Other services may start before the download; this loop skips them until it reaches the
        // ExtraService intent.
        while (!ExtraService.class.getName().equals(download.getComponent().getClassName())) {
            download = shadowOf(app).getNextStartedService();
        }
        Host.service(download, true);
        awaitInstallIntent();
        byte[] saved = java.nio.file.Files.readAllBytes(apk.toPath());
        // If the whole file had been appended to the 100 zero bytes, the first byte would be 0,
        // not 'P'.
        assertEquals('P', saved[0]);
        assertEquals('K', saved[1]);
    }

    /** On Wi-Fi with no renderer found, the chooser opens on the "no DLNA device" page, not the remote one. */
    @Test
    public void chooserWithNoRendererOnWifiShowsTheNoDlnaDevicePage() {
        // A plain Activity is enough as the context for the dialog; no UPnP stack or renderer
        // exists here.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        OnlineProjectionDeviceChooseDialog chooser = new OnlineProjectionDeviceChooseDialog(screen);
        chooser.show();
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.no_dlna_device_root).getVisibility());
        assertEquals(View.GONE, chooser.findViewById(R.id.no_remote_device_hint_root).getVisibility());
    }

    /** A download sent without Content-Length (chunked) is saved and reported as a success. */
    @Test
    public void downloadWithoutContentLengthSucceeds() throws Exception {
        // Port 0 picks a free port; the handler's response length of 0 makes HttpServer send the
        // body chunked, without a Content-Length header.
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[5000]);
            }
        });
        chunked.start();
        File saved = File.createTempFile("photo", ".jpg");
        // An array lets the anonymous callback store the result; null means the download has not
        // finished yet.
        final Boolean[] success = new Boolean[1];
        DownloadManager.getInstance().downloadToFile("http://127.0.0.1:" + chunked.getAddress().getPort() + "/photo.jpg", saved,
                new Downloader.DownloadCallback() {
                    @Override
                    public void onFinished(boolean ok, Throwable error, String message) {
                        success[0] = ok;
                    }

                    @Override
                    public void onProgress(long progress, long total) {
                    }
                });
        // Waits up to 500 rounds of about 20 ms, roughly 10 seconds, for the callback.
        for (int i = 0; i < 500 && success[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        chunked.stop(0);
        assertEquals(Boolean.TRUE, success[0]);
        // All 5000 bytes must have been saved, even though no length was announced.
        assertEquals(5000, saved.length());
    }
}
