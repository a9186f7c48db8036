/*
 * Drives the TV side of casting: OpenIMService logs the TV in, and a second IM core acting as the
 * phone sends custom messages. The first test follows the overlay dialog into VideoPlayActivity.
 * Other tests build the player directly from an intent carrying a message and steer it through
 * EventBus pause, seek and play events or through lifecycle calls. The last test calls
 * OpenIMService.handleMessage directly to check how a hidden seek is converted. The custom helper
 * builds every message, setting its author to phone1 and its summary to "clip.mp4".
 */
package com.talletia.ifun.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.YWLoginParam;
import com.alibaba.mobileim.contact.YWContactFactory;
import com.alibaba.mobileim.conversation.YWCustomMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.baidu.cloud.videoplayer.widget.BDCloudVideoView;
import com.talletia.ifun.R;
import com.talletia.ifun.bus.event.PauseEvent;
import com.talletia.ifun.bus.event.PlayEvent;
import com.talletia.ifun.bus.event.SeekEvent;
import com.talletia.ifun.im.ImCoreHolder;
import com.talletia.ifun.server.OpenIMService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StandInServerRule;

/** J24: a phone's cast over IM reaches the TV's overlay and player, and the player answers the phone's queries. */
@RunWith(RobolectricTestRunner.class)
public class TvCastTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    /**
     * Up to 200 rounds of idling the main looper and sleeping 25 ms, about 5 s in all. It does not
     * assert, so callers check afterwards.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static YWMessage custom(String content, boolean hidden) {
        YWCustomMessageBody body = new YWCustomMessageBody();
        body.setContent(content);
        body.setSummary("clip.mp4");
        // A transparent flag of 1 marks the message hidden.
        if (hidden) {
            body.setTransparentFlag(1);
        }
        YWMessage message = YWMessageChannel.createCustomMessage(body);
        message.setMessageAuthor(YWContactFactory.createAPPContact("phone1", "YOUR_APP_KEY"));
        return message;
    }

    @Test
    public void castOpensOverlayAndPlayerAnswersPositionQuery() throws Exception {
        // Creating the service logs the TV's core in; the TV's user id is read from that core
        // below.
        Robolectric.buildService(OpenIMService.class).create();
        waitFor(() -> ImCoreHolder.getImCore().getLoginState() == com.alibaba.mobileim.login.YWLoginState.success);
        final String tv = ImCoreHolder.getImCore().userId;
        YWIMCore phone = YWAPI.createIMCore("phone1", "YOUR_APP_KEY");
        phone.getLoginService().login(YWLoginParam.createLoginParam("phone1", "pwd"), null);
        final List<String> replies = new ArrayList<>();
        // Collects the body content of every message pushed to the phone.
        phone.getConversationService().addP2PPushListener((contact, messages) -> {
            for (YWMessage m : messages) {
                replies.add(m.getMessageBody().getContent());
            }
        });
        waitFor(() -> phone.getLoginState() == com.alibaba.mobileim.login.YWLoginState.success);

        phone.getConversationService().getConversationCreater().createConversationIfNotExist(
                YWContactFactory.createAPPContact(tv, "YOUR_APP_KEY")).getMessageSender()
                .sendMessage(custom("video:http://127.0.0.1/clip.mp4", false), 120, null);
        // A one-element array, so the lambda can store the intent it finds.
        final Intent[] overlay = new Intent[1];
        // Polls the application's started activities until the overlay launch appears.
        waitFor(() -> (overlay[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(AvMessageDialogActivity.class.getName(), overlay[0].getComponent().getClassName());

        AvMessageDialogActivity dialog = Robolectric.buildActivity(AvMessageDialogActivity.class, overlay[0]).setup().get();
        dialog.findViewById(R.id.btn_play).performClick();
        Intent play = shadowOf(dialog).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, play).setup().get();
        // the decode and scale menu opens on the remote's menu key
        player.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals(View.VISIBLE, player.findViewById(R.id.menu_option).getVisibility());

        phone.getConversationService().getConversationCreater().createConversationIfNotExist(
                YWContactFactory.createAPPContact(tv, "YOUR_APP_KEY")).getMessageSender()
                .sendMessage(custom("{\"customType\":33333}", true), 120, null);
        waitFor(() -> !replies.isEmpty());
        // The reply carries customType 33334 and the summary "clip.mp4" that custom set on the
        // cast.
        assertTrue(replies.get(0), replies.get(0).contains("\"customType\":33334")
                && replies.get(0).contains("clip.mp4"));
    }

    /** J24: a seek while the video is paused holds when the phone resumes it. */
    @Test
    public void seekWhilePausedHoldsOnResume() throws Exception {
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, new Intent()
                .putExtra("message", custom("video:http://127.0.0.1/clip.mp4", false))).setup().get();
        BDCloudVideoView view = player.findViewById(R.id.surface_view);
        TextView position = player.findViewById(R.id.position);
        // Playback starts on its own once the activity is set up.
        waitFor(view::isPlaying);
        // Advancing the clock 5 s should move the position label to "00:00:05".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> "00:00:05".equals(position.getText().toString()));
        EventBus.getDefault().post(new PauseEvent());
        // These events are posted while paused, and the check follows with no looper idle. The
        // seek to 90000 ms must survive the following PlayEvent, rather than playback resuming
        // near 5 s.
        EventBus.getDefault().post(new SeekEvent(90000));
        EventBus.getDefault().post(new PlayEvent());
        assertTrue(String.valueOf(view.getCurrentPosition()), view.getCurrentPosition() >= 90000);
    }

    /** J24: a second cast while the player is open plays the new clip. */
    @Test
    public void secondCastPlaysInTheOpenPlayer() throws Exception {
        // Keeps the controller so the same activity can be paused, given a new intent and resumed.
        ActivityController<VideoPlayActivity> player = Robolectric.buildActivity(VideoPlayActivity.class, new Intent()
                .putExtra("message", custom("video:http://127.0.0.1/clip.mp4", false))).setup();
        BDCloudVideoView view = player.get().findViewById(R.id.surface_view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Delivers the second cast in the lifecycle order an open activity gets it: pause,
        // onNewIntent, resume.
        player.pause().newIntent(new Intent().putExtra("message", custom("video:http://127.0.0.1/two.mp4", false))).resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(view.isPlaying());
        assertEquals("http://127.0.0.1/two.mp4", view.getCurrentPlayingUrl());
    }

    /**
     * Public and static so EventBus can call it by reflection; it keeps the last seek.
     */
    public static class SeekListener {
        SeekEvent event;

        @Subscribe
        public void on(SeekEvent event) {
            this.event = event;
        }
    }

    @Test
    public void hiddenSeekReachesPlayersInMilliseconds() {
        SeekListener listener = new SeekListener();
        EventBus.getDefault().register(listener);
        // Calls the handler directly, with no IM round trip. "00:01:05" is 1 × 60 + 5 = 65 s,
        // expected as 65000 ms.
        OpenIMService.handleMessage(RuntimeEnvironment.getApplication(), "phone1",
                custom("{\"customType\":33342,\"tragetPosition\":\"00:01:05\"}", true));
        // Unregistered before asserting, so a failure leaves no listener on the default bus.
        EventBus.getDefault().unregister(listener);
        assertEquals(65000, listener.event.position);
    }
}
