/*
 * Runs the TV-side RenderingService under Robolectric, with a second jUPnP service in the same JVM
 * acting as the phone's control point. The phone finds the renderer by its UDN and sends it
 * transport actions through DlnaPlayer. Each test first calls connect. That call starts the
 * service, waits until the local renderer is announced, searches until the device reaches the
 * phone's registry, and wraps the device in a player. push sends a DIDL-Lite item and waits until
 * the renderer's own AVTransport reports PLAYING. Assertions then check the started activity,
 * sticky EventBus events, the transport state and the views. MediaRenderer.getInstance() is shared
 * by every test, so tearDown detaches it from the service before destroying the service.
 */
package com.beldevia.pocketbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.net.Uri;

import com.beldevia.pocketbox.upnp.MediaRenderer;
import com.talletia.Player.DlnaPlayer;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.Host;
import com.talletia.ifun.R;
import com.talletia.ifun.adapter.DmrListAdapter;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.activity.DLNAImagePlayActivity;
import com.talletia.ifun.activity.DLNAMusicPlayActivity;
import com.talletia.ifun.activity.DLNAVideoPlayActivity;
import com.talletia.ifun.view.subscaleview.SubsamplingScaleImageView;
import com.talletia.util.AvInfo;
import com.talletia.util.DidlUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.android.AndroidUpnpService;
import org.jupnp.android.AndroidUpnpServiceConfiguration;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.meta.Device;
import org.jupnp.model.types.UDN;
import org.jupnp.registry.Registry;
import org.jupnp.support.model.TransportState;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;

/** The TV's renderer takes Stop, SetAVTransportURI and Play from a phone's DlnaPlayer on loopback. */
@RunWith(RobolectricTestRunner.class)
public class RenderingServiceTest {
    /**
     * Stays null until connect runs, so tearDown only cleans up a renderer that this test actually
     * started.
     */
    private ServiceController<RenderingService> tv;
    private UpnpService phone;

    @After
    public void tearDown() {
        if (phone != null) {
            phone.shutdown();
        }
        // The MediaRenderer singleton outlives the service controller. Its local renderer and its
        // UpnpService reference are cleared before the service itself is destroyed.
        if (tv != null) {
            MediaRenderer.getInstance().removeLocalMediaRender();
            MediaRenderer.getInstance().setUpnpService(null);
            tv.destroy();
        }
    }

    /**
     * Every wait in this class gets the same 15000 ms limit. The what text is passed to Host.await
     * as the message for a timeout.
     */
    private static void await(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        Host.await(what, 15000, done);
    }

    /**
     * Reads the state straight from the renderer's own AVTransport service for the player's
     * instance id, not over the network. Waits on it therefore observe what the TV side holds.
     */
    private static TransportState state() throws Exception {
        return MediaRenderer.getInstance().getAVTransportService()
                .getTransportInfo(MediaRenderer.getPlayerInstanceId()).getCurrentTransportState();
    }

    /** Starts the TV's renderer and a phone control point, and returns the phone's player for it. */
    private DlnaPlayer connect() throws Exception {
        // startCommand(0, 1) delivers onStartCommand with flags 0 and start id 1. The renderer is
        // not usable until it reports itself ready, hence the wait that follows.
        tv = Robolectric.buildService(RenderingService.class).create().startCommand(0, 1);
        await("renderer not announced", () -> MediaRenderer.getInstance().getIsLocalMediaRenderReady());

        // A separate UpnpService in the same process plays the phone. It reaches the renderer over
        // loopback as a remote device, just as a real phone would.
        phone = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration());
        phone.startup();
        // The UDN is derived from the same fixed string the renderer must announce under. If the
        // two differ, the registry lookup never matches and the wait below times out.
        final UDN udn = DidlUtil.createUdn("PocketBox Renderer v1");
        phone.getControlPoint().search();
        // search only sends the request. The device enters the registry later, when the answer is
        // processed, so the lookup is polled.
        await("renderer not found", () -> phone.getRegistry().getRemoteDevice(udn, true) != null);
        Device device = phone.getRegistry().getRemoteDevice(udn, true);
        assertEquals("false", device.getDetails().getModelDetails().getModelDescription());

        final UpnpService cp = phone;
        // DlnaPlayer takes an AndroidUpnpService. This one hands back the phone's service,
        // registry and control point, so every action the player sends leaves through the phone's
        // control point.
        DlnaPlayer player = new DlnaPlayer(device, new AndroidUpnpService() {
            public UpnpService get() { return cp; }
            public Registry getRegistry() { return cp.getRegistry(); }
            public ControlPoint getControlPoint() { return cp.getControlPoint(); }
        });
        return player;
    }

    private static final String URL = "http://127.0.0.1:8192/video-item-1.mp4";

    private static void push(DlnaPlayer player) throws Exception {
        push(player, URL, "clip", "object.item.videoItem");
    }

    private static void push(DlnaPlayer player, String url, String title, String upnpClass) throws Exception {
        // The item id is the URL's last path segment. For URL that is video-item-1.mp4; for a file
        // URI it is the temporary file's name.
        String item = url.substring(url.lastIndexOf('/') + 1);
        // Title and class are concatenated into the XML unescaped, so callers must pass text
        // without XML special characters.
        String meta = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"" + item + "\" parentID=\"1\" restricted=\"1\">"
                + "<dc:title>" + title + "</dc:title><upnp:class>" + upnpClass + "</upnp:class></item></DIDL-Lite>";
        // AvInfo gets the id up to and including its last '-'. For video-item-1.mp4 that gives
        // video-item-; if there is no '-', it gives an empty string.
        player.playMedia(url, meta, new AvInfo(item.substring(0, item.lastIndexOf('-') + 1)), null, null);
        await("not playing", () -> state() == TransportState.PLAYING);
    }

    @Test
    public void pushedVideoOpensTheDlnaPlayer() throws Exception {
        push(connect());
        // getNextStartedActivity pops the oldest intent the application recorded, so each started
        // screen can be read only once.
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(DLNAVideoPlayActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(URL), opened.getData());
        // The renderer posts its title as a sticky event, which is why the test can still read it
        // after the push has returned.
        EventMessage.TitleEvent title = EventBus.getDefault().getStickyEvent(EventMessage.TitleEvent.class);
        assertEquals("set_restart", title.title);
        assertEquals(URL, title.subtitle);
        // setup runs create, start and resume. The test only needs the video screen to come up
        // from the renderer's intent without throwing.
        Robolectric.buildActivity(DLNAVideoPlayActivity.class, opened).setup();
    }

    /** J23: a pushed song opens the music player, which shows its title; a pushed photo then opens the image player. */
    @Test
    @Config(shadows = Host.HostInstrumentation.class) // the player's music service is bound as the device binds it
    public void pushedSongAndPhotoOpenTheirPlayers() throws Exception {
        // Every data source reports a 180000 ms duration and a zero preparation delay, so the
        // music player can prepare whatever URL is pushed.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(180000, 0)); // plays any source, as the start's
        DlnaPlayer player = connect();
        push(player, "http://127.0.0.1:8192/audio-item-1.mp3", "song", "object.item.audioItem.musicTrack");
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DLNAMusicPlayActivity.class.getName(), opened.getComponent().getClassName());
        DLNAMusicPlayActivity music = Robolectric.buildActivity(DLNAMusicPlayActivity.class, opened).setup().get();
        TextView title = music.findViewById(R.id.title);
        // The title is filled in asynchronously after setup, so it is polled rather than read
        // once.
        await("song not shown", () -> "song".equals(title.getText().toString()));
        // OK on the remote pauses the song and a second OK plays it again: the screen and the renderer agree
        android.widget.ImageView button = music.findViewById(R.id.remote_pause); // its icon is what a press does
        // The button's icon shows what a press will do: pause while playing, play while paused.
        // Each wait checks both the icon and the renderer's state together.
        await("song not playing", () -> shows(button, R.drawable.pause));
        remoteOk(music);
        await("OK did not pause both", () -> state() == TransportState.PAUSED_PLAYBACK && shows(button, R.drawable.play));
        remoteOk(music);
        await("OK did not resume both", () -> state() == TransportState.PLAYING && shows(button, R.drawable.pause));

        File file = File.createTempFile("image-item-", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        push(player, Uri.fromFile(file).toString(), "photo", "object.item.imageItem.photo");
        Intent[] photo = new Intent[1];
        // Each call to getNextStartedActivity consumes an intent. The array keeps the intent
        // caught on the successful poll, because asking again afterwards would return null.
        await("photo player not opened", () -> (photo[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(DLNAImagePlayActivity.class.getName(), photo[0].getComponent().getClassName());
        DLNAImagePlayActivity image = Robolectric.buildActivity(DLNAImagePlayActivity.class, photo[0]).setup().visible().get();
        // the remote's zoom key shows the picture larger
        SubsamplingScaleImageView view = image.findViewById(R.id.ss_show_image);
        await("photo not shown", () -> frame(view).isReady());
        // The scale is taken before the key press, so the next wait needs a strictly larger value.
        float shown = view.getScale();
        image.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        await("not zoomed in", () -> frame(view).getScale() > shown);
    }

    /** A pushed song the TV cannot open stops the music screen, and the renderer is told. */
    @Test
    @Config(shadows = Host.HostInstrumentation.class)
    public void pushedSongThatCannotOpenStopsTheMusicPlayer() throws Exception {
        // Registering this exception makes the shadow media player throw IOException for this
        // source. The renderer should then end in PAUSED_PLAYBACK, with the play icon shown.
        String url = "http://127.0.0.1:8192/audio-item-2.mp3";
        org.robolectric.shadows.ShadowMediaPlayer.addException(
                org.robolectric.shadows.util.DataSource.toDataSource(url), new java.io.IOException("unreachable"));
        push(connect(), url, "song", "object.item.audioItem.musicTrack");
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        DLNAMusicPlayActivity music = Robolectric.buildActivity(DLNAMusicPlayActivity.class, opened).setup().get();
        android.widget.ImageView button = music.findViewById(R.id.remote_pause);
        await("failed song still shown as playing", () -> state() == TransportState.PAUSED_PLAYBACK && shows(button, R.drawable.play));
    }

    /** The display draws a frame of the view (its animation steps in onDraw). */
    private static SubsamplingScaleImageView frame(SubsamplingScaleImageView view) {
        // Advancing the main looper clock by 100 ms lets pending messages run. The view is then
        // drawn, since its zoom animation only steps in onDraw.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // Bitmap.createBitmap rejects a zero width or height. Math.max keeps the canvas at least
        // 1×1 before the view has been laid out.
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static boolean shows(android.widget.ImageView view, int drawable) {
        // The comparison uses the resource id the drawable was created from, not the drawable
        // instance.
        return Shadows.shadowOf(view.getDrawable()).getCreatedFromResId() == drawable;
    }

    private static void remoteOk(android.app.Activity screen) {
        View window = screen.getWindow().getDecorView();
        // Both down and up are sent, so handlers that act on either edge of the key see one
        // complete press.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    }

    /**
     * Collects the index of every IndexEvent. The subscriber adds and the await lambda reads, so a
     * CopyOnWriteArrayList keeps additions visible to the polling side whatever thread posts them.
     */
    public static class Seeks {
        final java.util.List<Integer> positions = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Subscribe
        public void on(EventMessage.IndexEvent event) {
            positions.add(event.index);
        }
    }

    @Test
    public void controllerPausesSeeksAndTurnsVolumeUp() throws Exception {
        DlnaPlayer player = connect();
        push(player);
        Seeks seeks = new Seeks();
        EventBus.getDefault().register(seeks);
        try {
            player.pause();
            await("not paused", () -> state() == TransportState.PAUSED_PLAYBACK);
            // A pause is also published as a sticky TitleEvent with title set_pause.
            assertEquals("set_pause", EventBus.getDefault().getStickyEvent(EventMessage.TitleEvent.class).title);

            // 00:01:30 is 90 seconds, which is 90000 ms: the index the renderer is expected to
            // post for this seek.
            player.seekTo("00:01:30");
            await("no seek", () -> seeks.positions.contains(90000));

            AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
            final int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            player.volumeUp();
            await("volume unchanged", () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) > before);
        } finally {
            // Unregistering in finally keeps this subscriber off the default bus after a failed
            // assertion. The default bus is shared by later tests.
            EventBus.getDefault().unregister(seeks);
        }
    }

    @Test
    public void chosenRendererIsRememberedAndMarked() throws Exception {
        DlnaPlayer player = connect();
        // Setting and then releasing the player leaves no active player, but the chosen device
        // must still be remembered.
        PlayerManager.getInstance().setPlayer(player);
        PlayerManager.getInstance().releasePlayer();

        // with no player, the device list marks the saved choice
        DmrListAdapter adapter = new DmrListAdapter(RuntimeEnvironment.getApplication(),
                java.util.Collections.singletonList(player.getDevice()));
        View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        // With no active player, the adapter marks the saved choice by showing tv_select on its
        // row.
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_select).getVisibility());
        PlayerManager.getInstance().restoreChosenDevice();
        // The restored player is named "Local_" followed by the device's UDN string.
        assertEquals("Local_" + DidlUtil.getDeviceUdn(player.getDevice()), PlayerManager.getInstance().getPlayerName());
    }
}
