/*
 * Browses a chat's image messages one at a time on TV and presents the current image to a UPnP
 * media renderer. initData reads the starting message, sender and group flag from the intent,
 * finds the message in the cached image list and shows it. It then puts the renderer's transport
 * state machine into no-media and sets the track URI and DIDL-Lite metadata. D-pad down and up
 * step back and forward through the list while not zoomed, and reaching the start can request
 * older history. The lifecycle reports PLAYING on resume and STOPPED on stop, and while started
 * the activity answers position, media-info and play queries over IM through EventBus.
 */
package com.talletia.ifun.tv;

import com.talletia.util.CommonUtils;
import android.content.Intent;
import android.view.KeyEvent;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWMessage;
import com.beldevia.pocketbox.upnp.MediaRenderer;
import com.beldevia.pocketbox.upnp.statemachine.PBNoMediaPresent;
import com.beldevia.pocketbox.upnp.statemachine.PBPaused;
import com.beldevia.pocketbox.upnp.statemachine.PBPlaying;
import com.beldevia.pocketbox.upnp.statemachine.PBStopped;
import com.beldevia.pocketbox.upnp.statemachine.PBTransitionHelpers;
import com.umeng.analytics.MobclickAgent;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.statistics.StatisticsHelper;
import com.talletia.ifun.bus.event.ChatRefreshEvent;
import com.talletia.ifun.bus.event.MediaInfoQueryEvent;
import com.talletia.ifun.bus.event.PlayRequestEvent;
import com.talletia.ifun.bus.event.PositionQueryEvent;
import com.talletia.ifun.im.ImMessages;
import com.talletia.ifun.im.MessageCache;
import com.talletia.ifun.im.ImMessageHelper;
import com.talletia.ifun.im.ToastDialogs;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 浏览图片
 */
public class BrowseImageActivity extends BaseImageShowActivity {

    /**
     * From the "istribe" extra; chooses between tribe and contact history loading.
     */
    private boolean isGroupChat;

    /**
     * Image messages from MessageCache; every ChatRefreshEvent replaces the list and recomputes
     * currentIndex.
     */
    private List<YWMessage> messageList;
    /**
     * -1 when the current message is not in the list; the navigation checks in onKeyUp then block
     * both directions.
     */
    private int currentIndex = -1;

    @Override
    protected void initData() {
        // The base part runs first, setting display options and needFeedback before the image is
        // shown.
        super.initData();

        Intent intent = getIntent();
        if (intent != null) {
            message = (YWMessage) intent.getSerializableExtra("message");
            senderId = intent.getStringExtra("senderid");
            isGroupChat = intent.getBooleanExtra("istribe", false);
            messageList = MessageCache.getInstance().getImageMessages();
            currentIndex = messageList.indexOf(message);
            showMessageImage(message, senderId);
        }
        try {
            // The renderer is moved to the no-media state before the new track is set; any
            // exception in this block is printed and ignored, so the image still shows.
            MediaRenderer.getInstance().getAVTransportService().transferStateMachine(
                    MediaRenderer.getPlayerInstanceId(), PBNoMediaPresent.class);

            // Metadata for a single image item, titled with the message summary; the item id and
            // resource name are fixed.
            String metaData = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"
                    + "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">"
                    + "<item id=\"image-item-0\" parentID=\"1\" restricted=\"1\">"
                    + "<upnp:storageMedium>UNKNOWN</upnp:storageMedium>"
                    + "<upnp:writeStatus>NOT_WRITABLE</upnp:writeStatus>"
                    + "<dc:title>"
                    + message.getMessageBody().getSummary()
                    + "</dc:title>"
                    + "<upnp:class>object.item.imageItem</upnp:class>"
                    + "<res protocolInfo=\"http-get:*:image/jpg:*\" size=\"0\" duration=\"00:00:00\" >image-item-0.jpg</res>"
                    + "</item>" + "</DIDL-Lite>";
            // Gives the same cached path or URL that showMessageImage used. A value starting with
            // "http:" becomes a URI directly; anything else is treated as a file, e.g.
            // "/data/x.jpg" becomes "file:/data/x.jpg".
            String uri = resolveImagePath(message);
            if (uri.startsWith("http:")) {
                PBTransitionHelpers.setTrackDetails(MediaRenderer.getInstance()
                        .getAVTransport(), URI.create(uri), metaData);
            } else {
                PBTransitionHelpers.setTrackDetails(MediaRenderer.getInstance()
                        .getAVTransport(), new File(uri).toURI(), metaData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void downloadImage() {
        if (currentImagePath == null) {
            ToastDialogs.showWhiteToast(this, "文件不存在");
        } else if (message != null) {
            CommonUtils.copyToUDisk(currentImagePath);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Navigation runs only when not zoomed, and every key still reaches the base handler
        // afterwards for Back, Menu and zoom. Down moves to the previous entry (index above 0), Up
        // to the next (index below size - 1), and each move logs a "viewLocalHistory" event.
        if (!zoomed) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (currentIndex > 0 && currentIndex < messageList.size()) {
                    showMessageImage(messageList.get(--currentIndex), senderId);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("type", "image");
                    StatisticsHelper.onEventWithParams(App.getContext(), "viewLocalHistory", CommonUtils.getUserId(), 1, map);
                }
                // After Down, history is requested whenever the index is 0 or 1, including when
                // Down at index 0 could not move; the 30-day limit is 30 × 86,400,000 ms =
                // 2,592,000,000. Group chats load by senderId and one-to-one chats by the message
                // author.
                if ((currentIndex == 1 || currentIndex == 0) && currentIndex < messageList.size()) {
                    YWMessage message = messageList.get(currentIndex);
                    // 30 天以内的消息才加载更多历史记录
                    if (System.currentTimeMillis() - message.getTimeInMillisecond() < 2592000000L) {
                        if (isGroupChat) {
                            ImMessages.loadMoreTribeMessages(senderId, new MessageCache.LoadMessagesCallback());
                        } else {
                            ImMessages.loadMoreContactMessages(message.getAuthorUserId(), (IWxCallback) null);
                        }
                    }
                }

            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (currentIndex < messageList.size() - 1 && currentIndex >= 0) {
                    showMessageImage(messageList.get(++currentIndex), senderId);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("type", "image");
                    StatisticsHelper.onEventWithParams(App.getContext(), "viewLocalHistory", CommonUtils.getUserId(), 1, map);
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("tv图片播放");
        MobclickAgent.onResume(this);
        // Each resume reports PLAYING to the author and to the local renderer.
        sendTransportState(TransportState.PLAYING);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("tv图片播放");
        MobclickAgent.onPause(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering comes before STOPPED is reported, so query handlers receive nothing once
        // the screen is stopped.
        EventBus.getDefault().unregister(this);
        sendTransportState(TransportState.STOPPED);

    }

    @Subscribe
    public void handleMessage(ChatRefreshEvent event) {
        // Keeps the same image selected when the cache list changes: if three older images are
        // added in front, index 0 becomes 3. If the previous image is gone from the new list,
        // indexOf gives -1.
        YWMessage cachedMessage = null;
        if (currentIndex >= 0 && currentIndex < messageList.size()) {
            cachedMessage = messageList.get(currentIndex);
        }
        messageList = MessageCache.getInstance().getImageMessages();
        currentIndex = messageList.indexOf(cachedMessage);
    }

    private void sendTransportState(TransportState transportState) {
        // Sends the state to the message author over IM, then mirrors it locally: PLAYING maps to
        // PBPlaying, STOPPED to PBStopped and any other state to PBPaused. Renderer errors are
        // swallowed.
        ImMessageHelper.send(message
                .getAuthorUserId(), new TransportInfo(transportState));

        try {
            Class clz = PBPaused.class;
            if (transportState.compareTo(TransportState.PLAYING) == 0) {
                clz = PBPlaying.class;
            } else if (transportState.compareTo(TransportState.STOPPED) == 0) {
                clz = PBStopped.class;
            }
            MediaRenderer.getInstance().getAVTransportService()
                    .transferStateMachine(MediaRenderer.getPlayerInstanceId(), clz);
            MediaRenderer.getInstance().getAVTransport()
                    .setTransportInfo(new TransportInfo(transportState));

        } catch (Exception e) {
        }
    }

    /**
     * Sticky and on the main thread: answers a position query to the asking user with track 1,
     * zero times and counters, image-item metadata and the current image URL.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handleMessage(PositionQueryEvent event) {
        try {
            PositionInfo positionInfo = new PositionInfo(
                    1, "00:00:00", "<dc:title>" + "图片" + "</dc:title><upnp:class>object.item.imageItem</upnp:class>",
                    CommonUtils.getImageUrl(message), "00:00:00", "00:00:00",
                    0, 0);
            ImMessageHelper.send(event.getUserId(), positionInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every play request is answered as PLAYING; the view itself does not change.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handleMessage(PlayRequestEvent event) {
        ImMessageHelper.send(event.getUserId(), new TransportInfo(TransportState.PLAYING));
    }

    /**
     * Answers a media-info query with the current image URL, one track, zero duration and a
     * NOT_IMPLEMENTED storage medium.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handleMessage(MediaInfoQueryEvent event) {
        try {
            MediaInfo mediaInfo = new MediaInfo(CommonUtils.getImageUrl(message),
                    "<dc:title>" + "图片" + "</dc:title><upnp:class>object.item.imageItem</upnp:class>",
                    new UnsignedIntegerFourBytes(1), "00:00:00", StorageMedium.NOT_IMPLEMENTED);
            ImMessageHelper.send(event.getUserId(), mediaInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
