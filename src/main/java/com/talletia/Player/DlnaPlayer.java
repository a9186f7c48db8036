/*
 * Drives a remote UPnP renderer as a push player by sending AVTransport and RenderingControl
 * actions through an AvTransportController built in the constructor. playMedia stops the renderer
 * and then sets the new URI from whichever stop callback fires. It also stores the item's playlist
 * and index, reports an analytics event, and posts an OpenEvent for non-image items. For audio
 * items, a one-second Timer polls the position and calls playNextInPlaylist near the track's end,
 * so the timer thread and callers share currentUri, metaData, playlistIndex, duration and
 * currentPosition. Most other methods forward to the controller with the matching service.
 */
package com.talletia.Player;

import android.util.Log;

import com.beldevia.pocketbox.upnp.MediaRenderer;
import com.umeng.analytics.MobclickAgent;
import com.talletia.callback.AvTransportController;
import com.talletia.callback.PlaybackListener;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.base.utils.MediaUtils;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.server.MediaServerManager;
import com.talletia.util.AvDescriptionInfo;
import com.talletia.util.AvInfo;
import com.talletia.util.CommonUtils;
import com.talletia.util.DidlUtil;
import com.talletia.util.MediaTimeInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.support.model.TransportState;
import org.greenrobot.eventbus.EventBus;

/**
 * DLNA 播放器,负责音视频推送功能
 */
public class DlnaPlayer extends MyMediaPlayer {
    private static String TAG = "DlnaPlayer";
    /**
     * The renderer this player controls; the services, display name, address and analytics device
     * type are all read from it.
     */
    public Device device; //对应的设备
    /**
     * Null when the device has no AVTransport service; the constructor then shows a toast and
     * skips action setup.
     */
    private Service avTransportService;
    /**
     * Target of the volume methods; null if the device has no RenderingControl service.
     */
    private Service renderingControlService;
    /**
     * Assigned only in the constructor, so the getters that call it without a null check still
     * reach it.
     */
    private AvTransportController controller;//音视频控制器
    /**
     * Set by playMedia and both playlist methods; read by the stop callbacks in playMedia and by
     * PositionTask to measure the duration.
     */
    public String currentUri;
    private AvInfo mediaInfo;
    /**
     * Entries of the item given to playMedia; playlist moves take the URI and metadata of an entry
     * from here.
     */
    private List<AvDescriptionInfo> descriptionList;//  音频Uri列表
    private String metaData;//元数据
    /**
     * Starts at the item's position; playNextInPlaylist can leave it equal to the list size, and
     * playPreviousInPlaylist wraps it from below 0 to the last entry.
     */
    private int playlistIndex;//当前音频列表位置
    /**
     * checks the position of the audio track every second
     */
    private Timer positionTimer;
    private PositionTask positionTask; // for music play oncompletion
    private boolean positionTimerRunning;
    /**
     * Last polled renderer position in seconds, as parsed by ModelUtil.fromTimeString.
     */
    private long currentPosition;
    /**
     * Track length in seconds; 0 means not yet measured, so the next PositionTask tick measures
     * it.
     */
    private long duration;

    //获取对应的设备
    public Device getDevice() {
        return device;
    }

    /**
     * Constructor get player upnp device and service.
     */
    public DlnaPlayer(Device dev, AndroidUpnpService service) {
        device = dev;
        avTransportService = dev.findService(new UDAServiceId("AVTransport"));
        renderingControlService = dev.findService(new UDAServiceId("RenderingControl"));
        controller = new AvTransportController(service.getControlPoint());
        if (avTransportService != null) {
            try {
                // Stops the local MediaRenderer's own playback for its player instance first; an
                // exception is only logged, so construction goes on.
                MediaRenderer.getInstance().getAVTransportService().stop(MediaRenderer
                        .getPlayerInstanceId());
            } catch (Exception e) {
                e.printStackTrace();
                Logger2.debug("zyf", "stop action fail " + e.getMessage());
            }
            try {
                // Prepares the controller's actions for this AVTransport service; if that throws,
                // the player is still built and the failure is only logged.
                controller.initActions(avTransportService);
            } catch (Exception e) {
                e.printStackTrace();
                Logger2.debug("zyf", "init action fail ");
            }
        } else {
            // With no AVTransport service no actions are prepared; the toast asks the user to
            // refresh the device list.
            ToastDialogs.showCustomToast(App.getApplication(), "播放器初始化失败，请刷新列表！", 1);
        }
    }
    @Override
    public String getPlayerType() {
        return PlayType.DLNA_PLAYER.getPlayType();
    }
    @Override
    public String getDeviceName() {
        return DidlUtil.getDeviceDisplayName(device);
    }
    @Override
    public String getDeviceAddress() {
        return DidlUtil.getDeviceUdn(device);
    }
    //停止定时器
    @Override
    public void stopProgress() {
        stopPositionTimer();
    }
    //播放资源
    @Override
    public void playMedia(final String url, final String metaData, final AvInfo avInfo, final PushParams params, final PlaybackListener listener) {
        // The callbacks read the currentUri field when the stop returns, not the url argument. A
        // playNextInPlaylist that runs in between changes what gets sent.
        currentUri = url;
        this.metaData = metaData;
        //停止后调用setAvTransportUri
        controller.requestStop(avTransportService, new ActionCallback2() {
            @Override
            public void onSuccess(ActionInvocation invocation) {
                controller.setAvTransportUri(avTransportService, currentUri, metaData, params, listener);
            }

            @Override
            public void onFailure(ActionInvocation invocation, UpnpResponse response, String defaultMsg) {
                controller.setAvTransportUri(avTransportService, currentUri, metaData, params, listener);
            }
        });
        // Assigned before reportEvent so the reported mediaType is this item's and not the
        // previous one's.
        this.mediaInfo = avInfo;
        // Only "audio-item-" items get the end-of-track timer; a null item stops it.
        if (mediaInfo != null && mediaInfo.getMediaType().equals("audio-item-")) {
            // reset duration and position
            duration = 0;
            currentPosition = 0;
            startPositionTimer();
        } else {
            stopPositionTimer();
        }
        //上报播放数据
        reportEvent(currentUri);
        // With a null item, mediaInfo is now null, so both playlist methods do nothing until
        // playMedia is given an item.
        if (avInfo != null) {
            descriptionList = avInfo.getAvDescriptionInfoList();
            // The item's position becomes the starting index for playNextInPlaylist and
            // playPreviousInPlaylist.
            playlistIndex = avInfo.getPosition();
            // Image pushes post no OpenEvent.
            if (!avInfo.getMediaType().equals("image-item-")){
                EventBus.getDefault().post(new EventMessage.OpenEvent());
            }
        }
    }
    @Override
    public void play() {
        if (controller != null) {
            controller.play();
        }
    }
    @Override
    public void pause() {
        if (controller != null) {
            controller.pause();
        }
    }
    public void refreshTransportInfo() { if (controller != null) {
            controller.refreshTransport();
        }
    }
    //获取TRANSPORT_STATE状态
    public void requestTransportState(ActionCallback2 actionCallback) {
        if (controller != null) {
            controller.requestTransportState(avTransportService, actionCallback);
        }
    }
    //获取本地TRANSPORT_STATE状态
    public TransportState getTransportState() { return controller.getTransportState(); }
    public void refreshMediaInfo() {
        if (controller != null) {
            controller.refreshMediaInfo();
        }
    }
    //获取本地调用getMediaInfo()方法获取信息
    public MediaTimeInfo getMediaState() {
        return controller.getMediaInfo();
    }
    //获取播放进度
    public String getPositionTime() {
        return controller.getPosition();
    }
    //获取当前时长
    public String getCurrentDuration() {
        return controller.getTrackDuration();
    }
    //获取当前播放设备的播放状态
    public boolean isPlaying() {
        // The answer comes from the controller's isSingleTrack, not from the transport state.
        return controller.isSingleTrack();
    }
    public void stopTransport() {
        if (controller != null) {
            controller.stop();
        }
    }
    public void playNextInPlaylist() {
        // Does nothing until playMedia has stored an item with a non-empty list.
        if (mediaInfo != null && descriptionList != null && !descriptionList.isEmpty()) {
            // The index goes one past the end at most. With size 3 and index 2 it becomes 3 and
            // nothing plays, however often this runs. A later playPreviousInPlaylist then lands on 2.
            if (playlistIndex < descriptionList.size() && ++playlistIndex < descriptionList.size()) {
                currentUri = descriptionList.get(playlistIndex).getUri();
                if (currentUri != null) {
                    if(!(currentUri.contains("http"))){
                        currentUri = "http://"+ MediaServerManager.getInstance().serverAddress+"/"+currentUri;
                    }
                }
                // The timer choice follows the type of the item given to playMedia, not the type
                // of this entry.
                if (mediaInfo.getMediaType().equals("audio-item-")) {
                    // reset duration and position
                    duration = 0;
                    currentPosition = 0;
                    // When this runs from PositionTask the timer already exists, so only duration
                    // and position are reset, and the next tick measures the new track.
                    startPositionTimer();
                } else {
                    stopPositionTimer();
                }
                Logger2.debug(TAG, "next:");
                reportEvent(currentUri);
                metaData = descriptionList.get(playlistIndex).getMetaData();
                // Unlike playMedia, the URI is set right after stop is sent, without waiting for
                // its answer, and with no push params or listener.
                controller.stop();
                controller.setAvTransportUri(avTransportService, currentUri, metaData, null, null);
                if (!mediaInfo.getMediaType().equals("image-item-")){
                    EventBus.getDefault().post(new EventMessage.OpenEvent());
                }
            }
        }
    }
    public void playPreviousInPlaylist() {
        if (mediaInfo != null && descriptionList != null && !descriptionList.isEmpty()) {
            // Wraps around: with size 3, index 0 becomes -1 and then 2; from one past the end, 3
            // becomes 2.
            if (--playlistIndex < 0) {
                playlistIndex = descriptionList.size() - 1;
            }
            // The relative-URI prefixing and the timer choice below follow the same rules as
            // playNextInPlaylist.
            currentUri = descriptionList.get(playlistIndex).getUri();
            if (currentUri != null) {
                if(!(currentUri.contains("http"))){
                    currentUri = "http://"+MediaServerManager.getInstance().serverAddress+"/"+currentUri;
                }
            }
            if (mediaInfo.getMediaType().equals("audio-item-")) {
                // reset duration and position
                duration = 0;
                currentPosition = 0;
                startPositionTimer();
            } else {
                stopPositionTimer();
            }
            reportEvent(currentUri);
            metaData = descriptionList.get(playlistIndex).getMetaData();
            controller.stop();
            controller.setAvTransportUri(avTransportService, currentUri, metaData, null, null);
            if (!mediaInfo.getMediaType().equals("image-item-")){
                EventBus.getDefault().post(new EventMessage.OpenEvent());
            }
        }
    }
    @Override
    public void playPrevious() { playPreviousInPlaylist();
    }
    @Override
    public void playNext() {
        playNextInPlaylist();
    }
    @Override
    public void seekTo(String time) {
        if (controller != null) {
            controller.seekTo(avTransportService, time, null);
        }
    }
    @Override
    public void seekTo(String time, ActionCallback2 actionCallback) {
        if (controller != null) {
            controller.seekTo(avTransportService, time, actionCallback);
        }
    }
    //判断是否支持该设备
    private boolean isSupportedDevice(Device device) {
        // Only devices that DidlUtil.isTuituDevice accepts and that report a model number go on to
        // the version check.
        if (device == null || !DidlUtil.isTuituDevice(device)) {
            return false;
        }
        String modelNumber = device.getDetails().getModelDetails().getModelNumber();
        if (modelNumber == null) {
            return false;
        }
        // Compares the model number's last two characters with "V2", the tail of "TUITUI_V2",
        // ignoring case: a tail of "V3" gives 1 and passes, and "V1" gives -1 and fails.
        String verisionNumber = modelNumber.substring(modelNumber.length() - 2);
        String toThanVersionNumber = "TUITUI_V2";
        toThanVersionNumber = toThanVersionNumber.substring(toThanVersionNumber.length()-2);
        return verisionNumber.compareToIgnoreCase(toThanVersionNumber) >= 0;
    }
    //上报播放和推送数据
    private void reportEvent(String url) {
        // Builds the attributes of one analytics event, sent under the id "share".
        HashMap<String, String> events = new HashMap<>();
        events.put("mediaType", mediaInfo == null ? "未知类型" : mediaInfo
                    .getMediaType());
        events.put("suffixNameByUrl", CommonUtils.getFileExtension(url));
        // Multi-screen and iOS variants are reported under fixed names, and other renderers under
        // their display name.
        String deviceName = DidlUtil.isMultiScreenTuitui(device) ? "tuitui" : (DidlUtil
                    .isTuituIosDevice(device) ? "tuitui_ios" : DidlUtil.getDeviceDisplayName
                    (device));
        events.put("dmrName", deviceName);
        // extractSource reduces the url to "local", "find" or the host part; the key is left out
        // only for a null url.
        String source = extractSource(url);
        if (source != null) {
            events.put("dataSource", source);
        }

        // The deviceType key is added only when DidlUtil returns a value.
        String deviceType = DidlUtil.getDeviceType(device);
        if (deviceType != null) {
            events.put("deviceType", deviceType);
        }
        MobclickAgent.onEvent(App.getApplication(), "share", events);
    }
    //获取当前播放资源的时长
    public long getDuration() {
        return duration;
    }
    //获取当前正在播放的uri
    public String getCurrentUri() {
        // Reads the controller's track URI, which can differ from the currentUri field.
        return controller.getTrackUri();
    }
    //定时更新进度条信息
    public void startPositionTimer() {
        // Creates the timer only once; another call while it runs keeps the existing schedule
        // instead of restarting it.
        if (positionTimer == null) {
            positionTimer = new Timer();
            positionTask = new PositionTask();
            // The first tick runs at once, then every 1000 ms on the Timer's own thread.
            positionTimer.schedule(positionTask, 0, 1000);// set positionTimer default 1s
            positionTimerRunning = true;
        }
    }
    //停止定时器
    public void stopPositionTimer() {
        positionTimerRunning = false;
        // Both are set to null because a cancelled java.util.Timer cannot schedule again; the next
        // startPositionTimer builds a new one.
        if (positionTask != null) {
            positionTask.cancel();
            positionTimer.cancel();
            positionTimer.purge();
            positionTask = null;
            positionTimer = null;
        }
    }
    //发送弹幕
    public void sendDanmu(String danmu, PushParams pushParams, PlaybackListener playbackListener) {
        if (controller != null) {
            // Reuses the set-URI path: the fixed string "tuituidanmu" goes as the URI and the
            // danmu text as the metadata.
            controller.setAvTransportUri(avTransportService, "tuituidanmu", danmu,
                    pushParams, playbackListener);
        }
    }
    @Override
    public void play(ActionCallback2 actionCallback) {
        if (controller != null) {
            controller.requestPlay(avTransportService, actionCallback);
        }
    }
    @Override
    public void stop(ActionCallback2 actionCallback) {
        if (controller != null) {
            controller.requestStop(avTransportService, actionCallback);
        }
    }
    /**
     * Implement from MyMediaPlayer, turns the volume up through the rendering control service.
     */
    @Override
    public void volumeUp() {
        if (controller != null) {
            controller.volumeUp(renderingControlService);
        }
    }
    /**
     * Implement from MyMediaPlayer, turns the volume down through the rendering control service.
     */
    @Override
    public void volumeDown() {
        if (controller != null) {
            controller.volumeDown(renderingControlService);
        }
    }
    @Override
    public void setVolume(int volume) {
        if (controller != null) {
            controller.setVolume(renderingControlService, volume);
        }
    }
    @Override
    public void stop() {
        stopTransport();
    }
    @Override
    public void pause(ActionCallback2 actionCallback) {
        if (controller != null) {
            controller.requestPause(avTransportService, actionCallback);
        }
    }
    @Override
    public void requestTransportInfo(ActionCallback2 actionCallback) {
        if (controller != null) {
            controller.requestTransportInfo(avTransportService, actionCallback);
        }
    }
    @Override
    public void requestMediaInfo(ActionCallback2 actionCallback) {
        if (controller != null) {
            controller.requestMediaInfo(avTransportService, actionCallback);
        }
    }
    @Override
    public void requestPositionInfo(ActionCallback2 actionCallback) {
        if (controller != null) {
            controller.requestPositionInfo(avTransportService, actionCallback);
        }
    }
    @Override
    public void requestVolume(ActionCallback2 actionCallback) {
        // Sends nothing: only the remote player asks for the volume.
    }
    //判断是否播放结束
    public class PositionTask extends TimerTask {
        @Override
        public void run() {
            try {
                // Runs on the Timer thread. If reading or parsing the position throws, the
                // exception is logged and the next tick tries again.
                currentPosition = ModelUtil.fromTimeString(getPositionTime());
                if (duration == 0) {
                    // The length comes from MediaUtils for currentUri and is divided by 1000
                    // before use, so 240000 gives 240.
                    String str = MediaUtils.getDuration(currentUri);
                   duration = Integer.parseInt(str) / 1000;
                } else if (Math.abs(duration - currentPosition) <= 3) {
                    playNextInPlaylist();
                }
            } catch (Exception e) {
                Log.e("DK", String.valueOf(e.getMessage()));
            }
        }
    }
}
