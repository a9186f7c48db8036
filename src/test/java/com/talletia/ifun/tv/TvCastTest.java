package com.talletia.ifun.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.alibaba.mobileim.contact.YWContactFactory;
import com.alibaba.mobileim.conversation.YWCustomMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.talletia.ifun.bus.event.SeekEvent;
import com.talletia.ifun.server.OpenIMService;
import com.talletia.util.PreferenceStore;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J24: what the TV's IM receiver makes of a phone's cast and of its hidden control messages. */
@RunWith(RobolectricTestRunner.class)
public class TvCastTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static YWMessage fromPhone(String content) {
        YWCustomMessageBody body = new YWCustomMessageBody();
        body.setContent(content);
        body.setSummary("clip.mp4");
        YWMessage message = YWMessageChannel.createCustomMessage(body);
        message.setMessageAuthor(YWContactFactory.createAPPContact("phone1", "YOUR_APP_KEY"));
        return message;
    }

    @Test
    public void castVideoOpensOverlayAndCountsAsUnread() {
        YWMessage message = fromPhone("video:http://127.0.0.1/clip.mp4");
        OpenIMService.handleMessage(app, "phone1", message);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AvMessageDialogActivity.class.getName(), started.getComponent().getClassName());
        assertSame(message, started.getSerializableExtra("message"));
        assertEquals("phone1", started.getStringExtra("senderid"));
        assertEquals(1, PreferenceStore.getInstance().getValue("phone1", 0));
    }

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
        OpenIMService.handleMessage(app, "phone1", fromPhone("{\"customType\":33342,\"tragetPosition\":\"00:01:05\"}"));
        EventBus.getDefault().unregister(listener);
        assertEquals(65000, listener.event.position);
    }
}
