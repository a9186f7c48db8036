/*
 * Shows images received as IM messages full screen on the TV and acts as a media renderer while
 * doing so. The images come from the shared PendingMessageQueue, with currentIndex pointing into
 * it: rotateImage selects and displays an entry, D-pad up and down step through the list, and a
 * list-change event jumps to the newest image. Each state change is sent both to the image's
 * author over IM and into the AVTransport state machine. The bus handlers answer the phone's
 * position, media info and play queries for the current image. AppConfig.imageShowing stays true
 * while the viewer is open, and destroying it clears the queue and reports STOPPED.
 */
package com.talletia.ifun.tv;

import com.talletia.util.CommonUtils;
import android.os.Bundle;
import android.view.KeyEvent;

import com.alibaba.mobileim.conversation.YWMessage;
import com.beldevia.pocketbox.upnp.MediaRenderer;
import com.beldevia.pocketbox.upnp.statemachine.PBNoMediaPresent;
import com.beldevia.pocketbox.upnp.statemachine.PBPaused;
import com.beldevia.pocketbox.upnp.statemachine.PBPlaying;
import com.beldevia.pocketbox.upnp.statemachine.PBStopped;
import com.beldevia.pocketbox.upnp.statemachine.PBTransitionHelpers;
import com.umeng.analytics.MobclickAgent;
import com.talletia.ifun.application.App;
import com.talletia.ifun.bus.event.ImageListChangedEvent;
import com.talletia.ifun.bus.event.MediaInfoQueryEvent;
import com.talletia.ifun.bus.event.MediaTypeEvent;
import com.talletia.ifun.bus.event.PlayRequestEvent;
import com.talletia.ifun.bus.event.PositionQueryEvent;
import com.talletia.ifun.base.utils.statistics.StatisticsHelper;
import com.talletia.ifun.im.ImMessageHelper;
import com.talletia.ifun.im.PendingMessageQueue;
import com.talletia.util.AppConfig;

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
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

/**
 * 图片播放
 */
public class TV_ShowImageActivity extends BaseImageShowActivity {
    /**
     * Zero-based position in PendingMessageQueue of the image on screen; rotateImage resets it to
     * 0 when it falls outside the queue.
     */
    private int currentIndex = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Raised for the whole lifetime of the viewer and lowered first thing in onDestroy.
        AppConfig.imageShowing = true;
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        // rotateImage sets message only when the queue is non-empty; if message is still null
        // afterwards the activity finishes at once, and onDestroy still unregisters from the bus.
        rotateImage();
        if (message == null) {
            finish();
            return;
        }
        try {
            // Resets the renderer to the no-media state before the new track details are set;
            // PLAYING is applied at the end of onCreate.
            MediaRenderer.getInstance().getAVTransportService().transferStateMachine(MediaRenderer.getPlayerInstanceId(), PBNoMediaPresent.class);
            // DIDL-Lite metadata for a single image item. The title is the message summary passed
            // through escapeXml, so characters such as & or < cannot break the XML.
            String uriHead = "" +
                    "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
                    "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\"><item id=\"image-item-0\" parentID=\"1\" restricted=\"1\">" +
                    "<upnp:storageMedium>UNKNOWN</upnp:storageMedium><upnp:writeStatus>NOT_WRITABLE</upnp:writeStatus>" +
                    "<dc:title>" + escapeXml(message.getMessageBody().getSummary()) + "</dc:title>" +
                    "<upnp:class>object.item.imageItem</upnp:class>" +
                    "<res protocolInfo=\"http-get:*:image/jpg:*\" size=\"0\" duration=\"00:00:00\" >image-item-0.jpg</res>" +
                    "</item></DIDL-Lite>";
            // Paths starting with http: are used as URIs directly, and anything else is treated as
            // a local file path and turned into a file URI. Any failure here is only printed, and
            // PLAYING is still applied afterwards.
            String path = resolveImagePath(message);
            if(path.startsWith("http:")){
                PBTransitionHelpers.setTrackDetails(MediaRenderer.getInstance().getAVTransport(), URI.create(path), uriHead);
            }else{
                File file = new File(path);
                PBTransitionHelpers.setTrackDetails(MediaRenderer.getInstance().getAVTransport(), file.toURI(), uriHead);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setTransportState(TransportState.PLAYING);
    }

    // 转义标题中的 XML 特殊字符
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Shows the queue entry at currentIndex and sets the 1-based counter, so index 1 of 3 shows
     * 2/3. It does nothing on an empty queue. The tag list runs parallel to the message list and
     * supplies the sender for the same index.
     */
    private void rotateImage(){
        int mCurrentPhotoIndex = PendingMessageQueue.getInstance().size();
        List<YWMessage> list = PendingMessageQueue.getInstance().getMessages();
        if (mCurrentPhotoIndex > 0) {
            if (currentIndex < 0 || currentIndex >= mCurrentPhotoIndex) {
                currentIndex = 0;
            }
            positionText.setText((currentIndex + 1) + "/" + mCurrentPhotoIndex);
            senderId = PendingMessageQueue.getInstance().getTags().get(currentIndex);
            message = list.get(currentIndex);
            showMessageImage(message, senderId);
            if (needFeedback)
                setTransportState(TransportState.PLAYING);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Navigation is disabled while the image is zoomed. Down advances only if a next entry
        // exists, and up goes back only from index 1 or more. Each move shows the new entry,
        // updates the counter and logs a viewRemoteDialog statistic. The key is always passed on
        // to super.
        if (!zoomed) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (currentIndex + 1 < PendingMessageQueue.getInstance().size()) {
                    currentIndex++;
                    showMessageImage(PendingMessageQueue.getInstance().getMessages().get(currentIndex), PendingMessageQueue.getInstance().getTags().get(currentIndex));
                    positionText.setText((currentIndex + 1) + "/" + PendingMessageQueue.getInstance().size());
                    Map<String, String> properties = new HashMap<>();
                    properties.put("type", "image");
                    StatisticsHelper.onEventWithParams(App.getInstance(), "viewRemoteDialog", CommonUtils.getUserId(), 1, properties);
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (currentIndex > 0 && currentIndex <= PendingMessageQueue.getInstance().size()) {
                    currentIndex--;
                    showMessageImage(PendingMessageQueue.getInstance().getMessages().get(currentIndex), PendingMessageQueue.getInstance().getTags().get(currentIndex));
                    positionText.setText((currentIndex + 1) + "/" + PendingMessageQueue.getInstance().size());
                    Map<String, String> properties = new HashMap<>();
                    properties.put("type", "image");
                    StatisticsHelper.onEventWithParams(App.getInstance(), "viewRemoteDialog", CommonUtils.getUserId(), 1, properties);
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }


    /**
     * 图片列表变化
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(ImageListChangedEvent event) {
        // Jumps to the newest, last entry; with an empty queue the index becomes 0 and rotateImage
        // shows nothing.
        currentIndex = Math.max(PendingMessageQueue.getInstance().size() - 1, 0);
        rotateImage();
    }


    /**
     * 投屏类型不是照片时关闭
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(MediaTypeEvent event) {
        // Any media type other than 照片 closes the viewer.
        if (!event.type.equalsIgnoreCase("照片")) {
            finish();
        }
    }

    /**
     * 接收手机端发送过来的查询消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleMessage(PositionQueryEvent event) {
        // Replies to the querying user with the current image's URL and all durations at zero. An
        // index outside the queue throws inside the try, and then no reply is sent.
        try {
            PositionInfo positionInfo = new PositionInfo(1, "00:00:00", "<dc:title>图片</dc:title><upnp:class>object.item.imageItem</upnp:class>", CommonUtils.getImageUrl(PendingMessageQueue.getInstance().getMessages().get(currentIndex)), "00:00:00", "00:00:00", 0, 0);
            ImMessageHelper.send(event.getUserId(), positionInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 接收手机端发送过来的查询消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleMessage(PlayRequestEvent event) {
        // Always answers PLAYING, whatever state was last set.
        TransportInfo info = new TransportInfo(TransportState.PLAYING);
        ImMessageHelper.send(event.getUserId(), info);
    }

    /**
     * 接收手机端发送过来的查询消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleMessage(MediaInfoQueryEvent event) {
        try {
            // Builds the same single-image metadata as the position reply, with one track and zero
            // duration; on failure the error is printed and no reply goes out.
            MediaInfo mediaInfo = new MediaInfo(CommonUtils.getImageUrl(PendingMessageQueue.getInstance().getMessages().get(currentIndex)), "<dc:title>图片</dc:title><upnp:class>object.item.imageItem</upnp:class>", new UnsignedIntegerFourBytes(1), String.valueOf("00:00:00"), StorageMedium.NOT_IMPLEMENTED);
            ImMessageHelper.send(event.getUserId(), mediaInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The counter is recomputed from the live queue size on every resume.
        positionText.setText((currentIndex + 1) + "/" + PendingMessageQueue.getInstance().size());
        MobclickAgent.onPageStart("tv弹窗图片播放");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("tv弹窗图片播放");
        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        AppConfig.imageShowing = false;
        // Empties the shared queue as the viewer closes. STOPPED is reported only if a message was
        // shown, because setTransportState reads its author.
        PendingMessageQueue.getInstance().clear();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        if (message != null) {
            setTransportState(TransportState.STOPPED);
        }
        super.onDestroy();
    }

    /**
     * Requires a non-null message. The state is first sent over IM to the current message's
     * author, then mapped onto a state machine class: PLAYING to PBPlaying, STOPPED to PBStopped,
     * and any other state to PBPaused. It is then stored on the AVTransport. Renderer exceptions
     * are swallowed, but by then the IM message has already gone out.
     */
    private void setTransportState(TransportState state) {

        TransportInfo info = new TransportInfo(state);
        ImMessageHelper.send(message.getAuthorUserId(), info);

        try {
            Class sub = PBPaused.class;
            if (state.compareTo(TransportState.PLAYING) == 0) {
                sub = PBPlaying.class;
            } else if (state.compareTo(TransportState.STOPPED) == 0) {
                sub = PBStopped.class;
            }
            MediaRenderer.getInstance().getAVTransportService().transferStateMachine(MediaRenderer.getPlayerInstanceId(), sub);
            MediaRenderer.getInstance().getAVTransport().
                    setTransportInfo(new TransportInfo(state));
        } catch (Exception ex) {
        }
    }

}
