package com.talletia.ifun.tv;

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
import com.talletia.ifun.event.message.ImageListChangedEvent;
import com.talletia.ifun.event.message.MediaInfoQueryEvent;
import com.talletia.ifun.event.message.MediaTypeEvent;
import com.talletia.ifun.event.message.PlayRequestEvent;
import com.talletia.ifun.event.message.PositionQueryEvent;
import com.talletia.ifun.base.utils.analytics.EventTracker;
import com.talletia.ifun.im.MessageSender;
import com.talletia.ifun.im.PhotoManager;
import com.talletia.util.AppConfig;
import com.talletia.util.DeviceUtils;
import com.talletia.util.MediaUtils;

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
import org.greenrobot.eventbus.i;

/**
 * 图片播放
 */
public class TV_ShowImageActivity extends BaseImageShowActivity {
    /**
     * Index into PhotoManager's messages and image paths, which are read in step.
     */
    private int currentIndex = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.imageShowing = true;
        org.greenrobot.eventbus.c.a().a(this);
        // Must run first: it assigns message, which the metadata, resolveImagePath and
        // setTransportState all read.
        rotateImage();
        try {
            // The renderer is moved to no-media before the new track details are set. PLAYING is
            // reported at the end.
            MediaRenderer.getInstance().getAVTransportService().transferStateMachine(MediaRenderer.getPlayerInstanceId(), PBNoMediaPresent.class);
            String uriHead = "" +
                    "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
                    "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"http://purl.org/dc/elements/1.1/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\"><item id=\"image-item-0\" parentID=\"1\" restricted=\"1\">" +
                    "<upnp:storageMedium>UNKNOWN</upnp:storageMedium><upnp:writeStatus>NOT_WRITABLE</upnp:writeStatus>" +
                    "<dc:title>" + escapeXml(message.getMessageBody().getSummary()) + "</dc:title>" +
                    "<upnp:class>object.item.imageItem</upnp:class>" +
                    "<res protocolInfo=\"http-get:*:image/jpg:*\" size=\"0\" duration=\"00:00:00\" >image-item-0.jpg</res>" +
                    "</item></DIDL-Lite>";
            String path = resolveImagePath(message);
            // http paths are passed as URIs. Anything else is treated as a local file path and
            // turned into a file: URI.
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
     * Does nothing when the list is empty. An out-of-range index resets to 0. The position text is
     * 1-based: index 2 of 5 shows "3/5".
     */
    private void rotateImage(){
        int mCurrentPhotoIndex = PhotoManager.getInstance().getCount();
        List<YWMessage> list = PhotoManager.getInstance().getMessages();
        if (mCurrentPhotoIndex > 0) {
            if (currentIndex < 0 || currentIndex >= mCurrentPhotoIndex) {
                currentIndex = 0;
            }
            positionText.setText((currentIndex + 1) + "/" + mCurrentPhotoIndex);
            senderId = (String) PhotoManager.getInstance().getImagePaths().get(currentIndex);
            message = list.get(currentIndex);
            showMessageImage(message, senderId);
            if (needFeedback)
                setTransportState(TransportState.PLAYING);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // D-pad paging only happens when not zoomed. Down stops at the last image, up stops at the
        // first.
        if (!zoomed) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (currentIndex + 1 < PhotoManager.getInstance().getCount()) {
                    currentIndex++;
                    showMessageImage((YWMessage) PhotoManager.getInstance().getMessages().get(currentIndex), (String) PhotoManager.getInstance().getImagePaths().get(currentIndex));
                    positionText.setText((currentIndex + 1) + "/" + PhotoManager.getInstance().getCount());
                    Map<String, String> properties = new HashMap<>();
                    properties.put("type", "image");
                    EventTracker.track(App.getInstance(), "viewRemoteDialog", DeviceUtils.getDeviceId(), 1, properties);
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (currentIndex > 0 && currentIndex <= PhotoManager.getInstance().getCount()) {
                    currentIndex--;
                    showMessageImage((YWMessage) PhotoManager.getInstance().getMessages().get(currentIndex), (String) PhotoManager.getInstance().getImagePaths().get(currentIndex));
                    positionText.setText((currentIndex + 1) + "/" + PhotoManager.getInstance().getCount());
                    Map<String, String> properties = new HashMap<>();
                    properties.put("type", "image");
                    EventTracker.track(App.getInstance(), "viewRemoteDialog", DeviceUtils.getDeviceId(), 1, properties);
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }


    /**
     * 图片列表变化
     */
    @i(a = ThreadMode.MAIN)
    public void handleMessage(ImageListChangedEvent event) {
        // On any list change, jump to the newest image, or index 0 when the list is empty.
        currentIndex = Math.max(PhotoManager.getInstance().getCount() - 1, 0);
        rotateImage();
    }


    /**
     * 投屏类型不是照片时关闭
     */
    @i(a = ThreadMode.MAIN)
    public void handleMessage(MediaTypeEvent event) {
        // Any cast type other than "照片" (case-insensitive) closes this viewer.
        if (!event.type.equalsIgnoreCase("照片")) {
            finish();
        }
    }

    /**
     * 接收手机端发送过来的查询消息
     */
    @i(a = ThreadMode.MAIN, b = true)
    public void handleMessage(PositionQueryEvent event) {
        try {
            // Images have no duration, so every time field is "00:00:00" and the track is 1. A
            // list emptied under currentIndex throws, and the exception is caught.
            PositionInfo positionInfo = new PositionInfo(1, "00:00:00", "<dc:title>图片</dc:title><upnp:class>object.item.imageItem</upnp:class>", MediaUtils.getMessageUri((YWMessage) PhotoManager.getInstance().getMessages().get(currentIndex)), "00:00:00", "00:00:00", 0, 0);
            MessageSender.send(event.getUserId(), positionInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 接收手机端发送过来的查询消息
     */
    @i(a = ThreadMode.MAIN, b = true)
    public void handleMessage(PlayRequestEvent event) {
        // Always answers PLAYING, whatever the renderer state.
        TransportInfo info = new TransportInfo(TransportState.PLAYING);
        MessageSender.send(event.getUserId(), info);
    }

    /**
     * 接收手机端发送过来的查询消息
     */
    @i(a = ThreadMode.MAIN, b = true)
    public void handleMessage(MediaInfoQueryEvent event) {
        try {
            MediaInfo mediaInfo = new MediaInfo(MediaUtils.getMessageUri((YWMessage) PhotoManager.getInstance().getMessages().get(currentIndex)), "<dc:title>图片</dc:title><upnp:class>object.item.imageItem</upnp:class>", new UnsignedIntegerFourBytes(1), String.valueOf("00:00:00"), StorageMedium.NOT_IMPLEMENTED);
            MessageSender.send(event.getUserId(), mediaInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        positionText.setText((currentIndex + 1) + "/" + PhotoManager.getInstance().getCount());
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
        // STOPPED is sent to the phone before super.onDestroy. message stays set after
        // PhotoManager is cleared.
        AppConfig.imageShowing = false;
        PhotoManager.getInstance().clear();
        org.greenrobot.eventbus.c.a().c(this);
        setTransportState(TransportState.STOPPED);
        super.onDestroy();
    }

    /**
     * The IM notice goes out before the renderer update, so the phone is told even if the renderer
     * throws. PLAYING maps to PBPlaying, STOPPED to PBStopped, and any other state to PBPaused.
     * Renderer errors are ignored.
     */
    private void setTransportState(TransportState state) {

        TransportInfo info = new TransportInfo(state);
        MessageSender.send(message.getAuthorUserId(), info);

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
