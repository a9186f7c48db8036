/*
 * Runs as a sticky background service that listens for IM pushes from single contacts and tribes
 * and replays each batch on the main thread through handleMessage. Cast messages bump a per-sender
 * unread count and open the image or audio/video overlay, online links go straight to the video
 * player, and JSON control messages are mapped by customType to EventBus events for the players.
 * Video and audio casts are remembered in a static list with a current index, which the previous
 * and next commands walk. Login state arrives as a sticky SelectionEvent and is passed on as a
 * sticky DeviceIdEvent.
 */
package com.talletia.ifun.server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.alibaba.mobileim.IYWP2PPushListener;
import com.alibaba.mobileim.IYWTribePushListener;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.conversation.YWCustomMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.bus.event.DeviceIdEvent;
import com.talletia.ifun.bus.event.HistoryEvent;
import com.talletia.ifun.bus.event.ImageListChangedEvent;
import com.talletia.ifun.bus.event.MediaInfoQueryEvent;
import com.talletia.ifun.bus.event.MessageSyncEvent;
import com.talletia.ifun.bus.event.PauseEvent;
import com.talletia.ifun.bus.event.PlayEvent;
import com.talletia.ifun.bus.event.PlayRequestEvent;
import com.talletia.ifun.bus.event.PositionQueryEvent;
import com.talletia.ifun.bus.event.SeekEvent;
import com.talletia.ifun.bus.event.SetVolumeEvent;
import com.talletia.ifun.bus.event.StopEvent;
import com.talletia.ifun.bus.event.VolumeDownEvent;
import com.talletia.ifun.bus.event.VolumeQueryEvent;
import com.talletia.ifun.bus.event.VolumeUpEvent;
import com.talletia.ifun.im.ImCoreHolder;
import com.talletia.ifun.im.ImLoginManager;
import com.talletia.ifun.im.ImUserRegister;
import com.talletia.ifun.im.PendingMessageQueue;
import com.talletia.ifun.tv.AvMessageDialogActivity;
import com.talletia.ifun.tv.ImageMessageDialogActivity;
import com.talletia.ifun.tv.VideoPlayActivity;
import com.talletia.util.AppConfig;
import com.talletia.util.CommonUtils;
import com.talletia.util.PreferenceStore;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.jupnp.model.ModelUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The TV's IM side: registers and logs the TV in, turns cast messages into the overlay and the
 * phone's hidden control messages (custom types 33333-33348) into the players' events.
 */
public class OpenIMService extends Service {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The video and audio casts received, oldest first; current is the one playing. */
    private static final List<YWMessage> casts = new ArrayList<>();
    /**
     * Stays -1 until the first video or audio cast arrives, and step does nothing while it is -1.
     */
    private static int current = -1;

    /**
     * Held in fields so onDestroy can remove the same listener instances that onCreate added.
     */
    private final IYWP2PPushListener p2pListener = new IYWP2PPushListener() {
        public void onPushMessage(IYWContact contact, List<YWMessage> messages) {
            post(contact.getUserId(), messages);
        }
    };
    private final IYWTribePushListener tribeListener = new IYWTribePushListener() {
        public void onPushMessage(YWTribe tribe, List<YWMessage> messages) {
            post(String.valueOf(tribe.getTribeId()), messages);
        }
    };

    public static void start(Context context) {
        context.startService(new Intent(context, OpenIMService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        YWIMCore core = ImCoreHolder.getImCore();
        // Without an IM core no pushes are received, but the bus registration and the login step
        // below still run.
        if (core != null) {
            core.getConversationService().addP2PPushListener(p2pListener);
            core.getConversationService().addTribePushListener(tribeListener);
        }
        EventBus.getDefault().register(this);
        loginOrRegister();
    }

    /** The device's IM user is logged in once it is registered, else registered (which logs it in); the phone's start calls this too. */
    public static void loginOrRegister() {
        // The flag is read with false as its default, so a device that never stored it is
        // registered first.
        if ((Boolean) PreferenceStore.getInstance().getValue("registerSuccessFlag", false)) {
            ImLoginManager.autoLogin();
        } else {
            ImUserRegister.registerCurrentUser();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again, re-adding the listeners and repeating the login step.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** IM login ended (ImLoginManager): the TV's screens show the device code once logged in. */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onLogin(EventMessage.SelectionEvent event) {
        // sticky = true delivers a login result posted before this service registered; the
        // DeviceIdEvent is posted sticky too so screens created later still receive it.
        if (event.selected) {
            EventBus.getDefault().postSticky(new DeviceIdEvent(true));
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        YWIMCore core = ImCoreHolder.getImCore();
        if (core != null) {
            core.getConversationService().removeP2PPushListener(p2pListener);
            core.getConversationService().removeTribePushListener(tribeListener);
        }
        super.onDestroy();
    }

    /**
     * Push callbacks are moved onto the main thread, where the batch is handled in order, one
     * message at a time.
     */
    private void post(final String senderId, final List<YWMessage> messages) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (YWMessage message : messages) {
                    handleMessage(OpenIMService.this, senderId, message);
                }
            }
        });
    }

    /**
     * senderId is the contact's id or the tribe's id; replies go to the message's author.
     */
    public static void handleMessage(Context context, String senderId, YWMessage message) {
        String author = message.getAuthorUserId();
        // Messages authored by this device's own IM id are ignored, as are bodies that are not
        // custom ones.
        if (CommonUtils.getImId().equals(author) || !(message.getMessageBody() instanceof YWCustomMessageBody)) {
            return;
        }
        String content = message.getMessageBody().getContent();
        if (content == null) {
            return;
        }
        // The three cast prefixes share one path; only image: is routed to the photo flow.
        if (content.startsWith("image:") || content.startsWith("video:") || content.startsWith("audio:")) {
            onCast(context, senderId, message, content.startsWith("image:"));
            return;
        }
        if (content.startsWith("online:")) {
            // A link the phone's renderer relays (J09): the video player plays it at once and answers its state.
            context.startActivity(new Intent(context, VideoPlayActivity.class).putExtra("message", message)
                    .putExtra("senderid", senderId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        EventBus bus = EventBus.getDefault();
        try {
            // Content that is not JSON throws and is only logged, as is a missing string field in
            // the seek and volume cases; optInt gives 0 for an absent customType, which falls to
            // default.
            JSONObject json = new JSONObject(content);
            switch (json.optInt("customType")) {
                case 33333: bus.post(new PositionQueryEvent(author)); break;
                case 33335: bus.post(new PlayRequestEvent(author)); break;
                case 33337: bus.post(new MediaInfoQueryEvent(author)); break;
                case 33339: bus.post(new PlayEvent()); break;
                case 33340: bus.post(new PauseEvent()); break;
                case 33341: bus.post(new StopEvent()); break;
                // The target time is parsed to whole seconds and scaled to milliseconds: 00:01:30
                // becomes 90, then 90000.
                case 33342: bus.post(new SeekEvent((int) ModelUtil.fromTimeString(json.getString("tragetPosition")) * 1000)); break;
                case 33343: bus.post(new SetVolumeEvent(json.getString("targetVolume"))); break;
                case 33344: bus.post(new VolumeUpEvent()); break;
                case 33345: bus.post(new VolumeDownEvent()); break;
                // Previous and next are resolved here against the remembered casts rather than by
                // the player.
                case 33346: step(-1); break;
                case 33347: step(1); break;
                case 33348: bus.post(new VolumeQueryEvent(author)); break;
                default: break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the cast as unread for its sender, then shows the overlay unless the pop-up switch
     * is off; a photo arriving while the viewer is open joins its list.
     */
    private static void onCast(Context context, String senderId, YWMessage message, boolean image) {
        PreferenceStore prefs = PreferenceStore.getInstance();
        // The unread count is keyed by the sender id itself in the preference store and starts
        // from 0.
        prefs.putValue(senderId, (Integer) prefs.getValue(senderId, 0) + 1);
        EventBus.getDefault().post(new MessageSyncEvent());
        // Any MSG_SWITCH value other than the one compared here, including the default used when
        // nothing is stored, leaves pop-ups on.
        boolean popup = !"关闭".equals(prefs.getValue("MSG_SWITCH", "开启"));
        Intent intent;
        if (image) {
            PendingMessageQueue.getInstance().add(message, senderId);
            // While the photo viewer is showing it is only told its list changed, and no new
            // overlay opens whatever the switch says.
            if (AppConfig.imageShowing) {
                EventBus.getDefault().post(new ImageListChangedEvent());
                return;
            }
            intent = new Intent(context, ImageMessageDialogActivity.class);
        } else {
            // A video or audio cast is remembered and made current even when the switch suppresses
            // the overlay.
            casts.add(message);
            current = casts.size() - 1;
            intent = new Intent(context, AvMessageDialogActivity.class);
        }
        if (!popup) {
            return;
        }
        intent.putExtra("message", message);
        intent.putExtra("senderid", senderId);
        // NEW_TASK is required because the context may be a service rather than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Previous (-1) or next (1) cast of the current one's type; the player switches to it. */
    private static void step(int direction) {
        if (current < 0) {
            return;
        }
        String type = CommonUtils.getMessageType(casts.get(current));
        // Walks outward from the current index skipping casts of the other type; if none is found,
        // current stays put and nothing is posted. Example: with casts video, audio, video and
        // current 2, step(-1) passes index 1 and lands on 0.
        for (int i = current + direction; i >= 0 && i < casts.size(); i += direction) {
            if (CommonUtils.getMessageType(casts.get(i)).equals(type)) {
                current = i;
                EventBus.getDefault().post(new HistoryEvent(casts.get(i)));
                return;
            }
        }
    }
}
