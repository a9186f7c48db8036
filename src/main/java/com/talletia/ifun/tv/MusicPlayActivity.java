/*
 * Plays one audio message on a TV through the bound RemoteMusicService and mirrors its state into
 * the shared UPnP MediaRenderer's AVTransport state machine. onCreate builds the views, then
 * setupPlayer reads the intent extras, binds the service and loads track details. Once the service
 * connects, loadAndPlay starts playback. A PlayerPreparedEvent then fills in the duration and
 * starts a one-second timer, whose PlaybackPositionEvent drives the seek bar and optional position
 * feedback. Remote keys and EventBus events (commands, queries, volume) act on the binder, and
 * state changes are reported over ImMessageHelper when feedback is requested.
 */
package com.talletia.ifun.tv;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.mobileim.conversation.YWMessage;
import com.beldevia.pocketbox.upnp.MediaRenderer;
import com.beldevia.pocketbox.upnp.statemachine.PBNoMediaPresent;
import com.beldevia.pocketbox.upnp.statemachine.PBPaused;
import com.beldevia.pocketbox.upnp.statemachine.PBPlaying;
import com.beldevia.pocketbox.upnp.statemachine.PBStopped;
import com.beldevia.pocketbox.upnp.statemachine.PBTransitionHelpers;
import com.umeng.analytics.MobclickAgent;
import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.base.utils.statistics.StatisticsHelper;
import com.talletia.ifun.bus.event.LoadMediaEvent;
import com.talletia.ifun.bus.event.MediaInfoQueryEvent;
import com.talletia.ifun.bus.event.MediaTypeEvent;
import com.talletia.ifun.bus.event.PauseEvent;
import com.talletia.ifun.bus.event.RemoteCommandEvent;
import com.talletia.ifun.bus.event.PlaybackPositionEvent;
import com.talletia.ifun.bus.event.PlayerPreparedEvent;
import com.talletia.ifun.bus.event.PositionQueryEvent;
import com.talletia.ifun.bus.event.PlayEvent;
import com.talletia.ifun.bus.event.SeekEvent;
import com.talletia.ifun.bus.event.SetVolumeEvent;
import com.talletia.ifun.bus.event.StopEvent;
import com.talletia.ifun.bus.event.HistoryEvent;
import com.talletia.ifun.bus.event.PlayRequestEvent;
import com.talletia.ifun.bus.event.VolumeDownEvent;
import com.talletia.ifun.bus.event.VolumeQueryEvent;
import com.talletia.ifun.bus.event.VolumeUpEvent;
import com.talletia.ifun.im.MediaDownloader;
import com.talletia.ifun.im.MessageCache;
import com.talletia.ifun.im.ImMessageHelper;
import com.talletia.ifun.im.ThreadManager;
import com.talletia.ifun.server.RemoteMusicService;
import com.talletia.util.CommonUtils;
import com.talletia.util.ResourceDrawableTask;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MusicPlayActivity extends BaseMediaPlayActivity implements RemoteMusicService.PlayListener {

    /**
     * The binder must be stored before loadAndPlay runs, because loadAndPlay does nothing while
     * binder is null. Sync starts only after a playback request has been made, and onStop stops it
     * again.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            binder = (RemoteMusicService.MusicBinder) iBinder;
            Logger2.debug("MusicPlayActivity", "onServiceConnected");
            if (binder != null) {
                loadAndPlay();
                startSync(binder);
            }
        }

        // Clearing the binder turns every handler guarded by binder != null into a no-op until the
        // service reconnects.
        public void onServiceDisconnected(ComponentName componentName) {
            binder = null;
        }
    };
    /**
     * Holds the bindService result, so releaseResources only calls unbindService for a connection
     * that was actually bound.
     */
    private boolean serviceBound;
    /**
     * Set by releaseResources. loadAndPlay returns early while it is true, and PlayRequestEvent
     * then reports STOPPED.
     */
    private boolean stopped;
    private ImageView pauseButton;
    private LinearLayout playView;
    private RecyclerView playList;
    protected TextView title;
    private TextView position;
    private TextView duration;
    private SeekBar seekBar;
    protected RemoteMusicService.MusicBinder binder;
    private ProgressBar loadingBar;// 缓冲Loading图标
    private YWMessage message;
    private String senderId;
    private boolean isTribe;
    private boolean needFeedback;
    /**
     * Total length in milliseconds from binder.getDuration, as the /1000 before every formatting
     * call shows. It is also the seek bar maximum.
     */
    private int totalDuration;
    /**
     * Last position in milliseconds read by ProgressTask on the timer thread. It feeds position
     * feedback and query replies.
     */
    private int playPosition;
    /**
     * Target position in milliseconds while the user steps with left or right. It is committed to
     * the player only on key up.
     */
    private int seekPosition;
    /**
     * Number of preview steps since the last commit. While it is nonzero, ProgressTask posts no
     * position events, so the previewed position on the bar is not overwritten.
     */
    private int seekCount;
    /**
     * A non-null timer means a ProgressTask is scheduled. startProgressTimer checks this to avoid
     * starting a second one.
     */
    private Timer timer;
    private TimerTask progressTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_TRANSLUCENT_STATUS exists only from API 19 on, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow()
                    .setFlags(
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.remote_music_play);
        // resolveMediaPath appends file names directly to this value and adds no separator.
        mediaDir = CommonUtils.getCacheFolder(this, "audio");
        initViews();
        // Binding happens here, but playback starts only later, in onServiceConnected.
        setupPlayer();
        // Registration comes after initViews because the MAIN-thread handlers touch the views.
        // Sticky query and command events posted earlier are delivered right at this point.
        EventBus.getDefault().register(this);
    }

    @Override
    public String resolveMediaPath(String fileName) {
        return mediaDir + fileName;
    }

    /**
     * Uses the message summary as the cache file name and returns the local path when that file
     * exists. Otherwise it returns the content minus its first six characters when the content
     * starts with "audio", or else null. It also queues a background download, so a later call can
     * find the local file. A null message yields null.
     */
    public String getMessageUrl(YWMessage message) {
        String url = null;
        if (message != null) {
            String fileName = message.getMessageBody().getSummary();
            if (hasMediaFile(fileName)) {
                url = resolveMediaPath(fileName);
            }
            else {
                if (message.getMessageBody().getContent().startsWith("audio")) {
                    url = message.getMessageBody().getContent().substring(6);
                }
                ThreadManager.getPool().execute(new MediaDownloader(message, false, senderId));
            }
        }
        return url;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("tv音乐播放"); //统计页面
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("tv音乐播放");
        MobclickAgent.onPause(this);
        // Playback pauses whenever the activity leaves the foreground, which also sends a
        // PAUSED_PLAYBACK transport state.
        pausePlayback();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopSync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resources are released first and the STOPPED state is published afterwards.
        // updateTransportState does not use the event bus, so unregistering before it is harmless.
        releaseResources();
        updateTransportState(TransportState.STOPPED);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first so setupPlayer reads the new extras. If the service is already
        // connected, resetPlayback's loadAndPlay starts the new track right away.
        setIntent(intent);
        setupPlayer();
        resetPlayback();
    }

    /**
     * 重置播放状态。
     */
    private void resetPlayback() {
        // Clears the counters so stale seek steps or durations from the previous track do not
        // carry over. The loading bar stays visible, which locks out seek and play/pause keys,
        // until PlayerPreparedEvent hides it.
        seekCount = 0;
        totalDuration = 0;
        playPosition = 0;
        seekPosition = 0;
        stopped = false;
        loadingBar.setVisibility(View.VISIBLE);
        showPauseIcon();
        if (seekBar != null) {
            seekBar.setProgress(0);
            seekBar.setSecondaryProgress(0);
            position.setText("00:00:00");
            duration.setText("00:00:00");
        }
        // Stops the old track's timer before loading, so no position from the previous track
        // reaches the UI.
        stopProgressTimer();
        loadAndPlay();
    }

    /**
     * 释放相关资源
     */
    private void releaseResources() {
        // Setting stopped first makes any later loadAndPlay, such as from a late service
        // connection, return without playing.
        stopped = true;
        Logger2.debug("MusicPlayActivity", "clearMemory:" + serviceBound);
        if (serviceBound) {
            Logger2.debug("MusicPlayActivity", "unbindService:");
            unbindService(serviceConnection);
        }
        EventBus.getDefault().unregister(this);
        stopProgressTimer();
    }

    /**
     * 读取播放参数，绑定服务并设置播放信息
     */
    private void setupPlayer() {
        Intent intent = getIntent();
        if (intent != null) {
            message = (YWMessage) intent.getSerializableExtra("message");
            senderId = intent.getStringExtra("senderid");
            isTribe = intent.getBooleanExtra("istribe", false);
            needFeedback = intent.getBooleanExtra("needfeedback", false);
        }
        // 绑定remotemusicservice
        serviceBound = bindService(new Intent(this,
                RemoteMusicService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        Logger2.debug("MusicPlayActivity", "isServiceBind:" + serviceBound);
        // 初始化变量
        seekCount = 0;
        totalDuration = 0;
        playPosition = 0;
        seekPosition = 0;
        stopped = false;

        // 设置播放状态机
        try {

            // 清空avtransport.
            MediaRenderer.getInstance().getAVTransportService().transferStateMachine(MediaRenderer.getPlayerInstanceId(), PBNoMediaPresent.class);

            // 设置didl信息
            String didl = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"
                    + "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                    + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                    + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
                    + " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">"
                    + "<item id=\"audio-item-0\" parentID=\"1\" restricted=\"1\">"
                    + "<upnp:storageMedium>UNKNOWN</upnp:storageMedium>"
                    + "<upnp:writeStatus>NOT_WRITABLE</upnp:writeStatus>"
                    + "<dc:title>" + message.getMessageBody().getSummary() + "</dc:title>"
                    + "<upnp:class>object.item.audioItem</upnp:class>"
                    + "<res protocolInfo=\"http-get:*:audio/mp3:*\""
                    + " size=\"0\" duration=\"00:00:00\" >audio-item-0.mp3</res>"
                    + "</item></DIDL-Lite>";

            // An "http:" path is passed through URI.create. Any other path is treated as a local
            // file and converted with File.toURI. A null path throws inside this try, is caught,
            // and leaves the track details unset.
            String path = getMessageUrl(message);
            boolean isHttp = path.startsWith("http:");

            if(isHttp) {
                PBTransitionHelpers.setTrackDetails(MediaRenderer.getInstance().getAVTransport(), URI.create(path), didl);
            }
            else {
                File media = new File(path);
                PBTransitionHelpers.setTrackDetails(MediaRenderer.getInstance().getAVTransport(), media.toURI(), didl);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化播放页面所有的组件
     */
    private void initViews() {
        ImageView music_bg = (ImageView) findViewById(R.id.music_bg);
        // The background image is set by an asynchronous task, so the view may show nothing until
        // the task finishes.
        ResourceDrawableTask blur = new ResourceDrawableTask(music_bg);
        blur.execute(new Integer[]{R.drawable.music_bg});

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        pauseButton = (ImageView) findViewById(R.id.remote_pause);
        position = (TextView) findViewById(R.id.position);
        duration = (TextView) findViewById(R.id.duration);
        loadingBar = (ProgressBar) findViewById(R.id.remote_loading);
        title = (TextView) findViewById(R.id.title);

        // 播放列表
        playView = (LinearLayout) findViewById(R.id.playview);
        playList = (RecyclerView) findViewById(R.id.playlist);
    }

    /**
     * 按键事件监听
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back first closes an open playlist panel and consumes the key. Only a second
                // back finishes the activity.
                if (playView.getVisibility() == View.VISIBLE) {
                    playView.setVisibility(View.GONE);
                    return true;
                }
                finish();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Key down, including auto-repeat while held, only moves the preview position. The
                // actual seek happens in onKeyUp. Steps are ignored while loading.
                if (loadingBar.getVisibility() == View.GONE) {
                    rewindStep();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (loadingBar.getVisibility() == View.GONE) {
                    fastForwardStep();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 遥控器按键事件
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (loadingBar.getVisibility() != View.GONE) {
                    break;
                }
                if (binder != null) {
                    // 状态2为正在播放
                    if (binder.getState() == 2) {
                        pausePlayback();
                        StatisticsHelper.onEvent(App.getAppContext(), "controllerControl", "remoteMusicPause");
                    }
                    else if (binder.getState() != 2) {
                        resumePlayback();
                        StatisticsHelper.onEvent(App.getAppContext(), "controllerControl", "remoteMusicPlay");
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                // Opens the playlist panel only when cached audio messages exist and the panel is
                // not already shown. Up and down both do the same thing here.
                if (!MessageCache.getInstance().getAudioMessages().isEmpty() && playView.getVisibility() != View.VISIBLE) {
                    playView.setVisibility(View.VISIBLE);
                    new PlaylistPanel(this, playList, message, isTribe, senderId, "audio");
                }
                StatisticsHelper.onEvent(App.getAppContext(), "controllerControl", "remoteMusicLast");
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!MessageCache.getInstance().getAudioMessages().isEmpty() && playView.getVisibility() != View.VISIBLE) {
                    playView.setVisibility(View.VISIBLE);
                    new PlaylistPanel(this, playList, message, isTribe, senderId, "audio");
                }
                StatisticsHelper.onEvent(App.getAppContext(), "controllerControl", "remoteMusicNext");
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (loadingBar.getVisibility() == View.GONE) {
                    seekBackward();
                }
                StatisticsHelper.onEvent(App.getAppContext(), "controllerControl", "remoteMusicSeekTo");
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (loadingBar.getVisibility() == View.GONE) {
                    seekForward();
                }
                StatisticsHelper.onEvent(App.getAppContext(), "controllerControl", "remoteMusicSeekTo");
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                StatisticsHelper.onEvent(App.getAppContext(), "controllerControl", "setVolume");
                break;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 后退处理
     */
    private void seekBackward() {
        // Commits the preview built by rewindStep. Resetting seekCount lets ProgressTask post
        // positions again.
        seekTo(seekPosition);
        seekCount = 0;
    }

    /**
     * 快进处理
     */
    private void seekForward() {
        seekTo(seekPosition);
        seekCount = 0;
    }

    /**
     * 暂停播放
     */
    private void pausePlayback() {
        // The timer stops before the binder pauses, so no further position events arrive for a
        // paused track. The duration statistic ended here pairs with onEventStart in
        // resumePlayback and loadAndPlay.
        showPlayIcon();
        stopProgressTimer();
        if (binder != null) {
            binder.pause();
        }
        updateTransportState(TransportState.PAUSED_PLAYBACK);
        StatisticsHelper.onEventEnd(this, "musicPlayDuration", "remote");
    }

    /**
     * seek播放位置
     */
    private void seekTo(int pos) {
        if (binder != null) {
            binder.seekTo(pos);
        }
    }

    /**
     * 恢复播放
     */
    private void resumePlayback() {
        showPauseIcon();
        // The timer restarts only when a binder exists, but the PLAYING state is published either
        // way.
        if (binder != null) {
            binder.play();
            startProgressTimer();
        }
        updateTransportState(TransportState.PLAYING);
        StatisticsHelper.onEventStart(this, "musicPlayDuration", "remote");
    }

    /**
     * 加载音频播放
     */
    private void loadAndPlay() {
        // Needs both a bound service and a resolvable URL. If either is missing, nothing plays,
        // and a later LoadMediaEvent calls this method again.
        if (stopped) {
            return;
        }
        String msgUrl = getMessageUrl(message);
        showPauseIcon();
        if (binder != null && msgUrl != null) {
            binder.playUrl(this, msgUrl);
            updateTransportState(TransportState.PLAYING);
            title.setText(message.getMessageBody().getSummary());
            StatisticsHelper.onEventStart(this, "musicPlayDuration", "remote");
        }
    }

    /**
     * 快进
     */
    private void fastForwardStep() {
        if (binder != null) {
            // 刷新seek时间轴位置
            if (seekCount == 0) {
                seekPosition = binder.getCurrentPosition();
            }
            // With a total under 100 ms the integer division gives a step of 0, so the position
            // does not move.
            seekPosition = seekPosition + totalDuration / 100;
            if (seekPosition > totalDuration) {
                seekPosition = totalDuration;
            }
            seekCount++;
            seekBar.setProgress(seekPosition);
            position.setText(ModelUtil.toTimeString(seekPosition / 1000));
        }
    }

    /**
     * 后退
     */
    private void rewindStep() {
        if (binder != null) {
            // 刷新seek时间轴位置
            if (seekCount == 0) {
                seekPosition = binder.getCurrentPosition();
            }
            // 快退1%
            seekPosition = seekPosition - totalDuration / 100;
            if (seekPosition < 0) {
                seekPosition = 0;
            }
            seekCount++;
            seekBar.setProgress(seekPosition);
            position.setText(ModelUtil.toTimeString(seekPosition / 1000));
        }
    }

    /**
     * 刷新总时长
     */
    private void refreshDuration() {
        if (binder != null) {
            // 刷新当前总时长
            totalDuration = binder.getDuration();
            // The seek bar maximum is set in milliseconds, so progress values from the timer and
            // the seek steps share the same scale.
            seekBar.setMax(totalDuration);
            duration.setText(ModelUtil.toTimeString(totalDuration / 1000));
        }
    }

    private void updateProgress(int curTime) {
        seekBar.setProgress(curTime);
        position.setText(ModelUtil.toTimeString(curTime / 1000));
    }

    private void showPauseIcon() {
        pauseButton.setImageResource(R.drawable.pause);
    }

    private void showPlayIcon() {
        pauseButton.setImageResource(R.drawable.play);
    }

    private void startProgressTimer() {
        if (timer == null) {
            timer = new Timer();
            progressTask = new ProgressTask();
            // 间隔1.0秒
            timer.schedule(progressTask, 0, 1000);
        }
    }

    public void stopProgressTimer() {
        // A cancelled Timer cannot be rescheduled, so both references are nulled to let
        // startProgressTimer create fresh ones.
        if (progressTask != null) {
            progressTask.cancel();
            timer.cancel();
            timer.purge();
            progressTask = null;
            timer = null;
        }
    }

    @Override
    public void onPlayFinished() {
        // A finished track ends paused, not stopped. The bar and time label return to the start,
        // ready for a replay.
        pausePlayback();
        // 到达终点
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        // 时间轴
        position.setText(ModelUtil.toTimeString(0));
        updateTransportState(TransportState.PAUSED_PLAYBACK);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(PlaybackPositionEvent event) {
        // Arrives on the main thread from ProgressTask. It updates the bar and, when feedback is
        // on, reports the position to the message author.
        updateProgress(event.position);
        sendPositionInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(PlayerPreparedEvent event) {
        // The duration is only valid once the player is prepared. Hiding the loading bar here
        // unlocks the seek and play/pause keys.
        refreshDuration();
        startProgressTimer();
        loadingBar.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(MediaTypeEvent event) {
        // Closes this screen when the announced media type is not the audio label.
        if (!event.type.equalsIgnoreCase("音频")) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(LoadMediaEvent event) {
        loadAndPlay();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(HistoryEvent event) {
        // Swaps in the history message and restarts through resetPlayback. That path does not
        // re-run setupPlayer, so the intent-derived fields stay unchanged.
        message = event.message;
        resetPlayback();
        Map<String, String> segmentationValue = new HashMap<>();
        segmentationValue.put("type", "audio");
        StatisticsHelper.onEventWithParams(App.getAppContext(),
                "viewLocalHistory", CommonUtils.getUserId(), 1, segmentationValue);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(PlayEvent event) {
        resumePlayback();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(PauseEvent event) {
        pausePlayback();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(StopEvent event) {
        if (binder != null) {
            binder.stop();
        }
    }

    private String getTrackId() {
        String trackId;
        String content = message.getMessageBody().getContent();
        // Content starting with "online" loses its first seven characters. Any other content loses
        // its first six.
        if (content.startsWith("online")) {
            trackId = content.substring(7);
        }
        else {
            trackId = content.substring(6);
        }
        return trackId;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(SeekEvent event) {
        if (binder != null) {
            binder.seekTo(event.position);
        }
    }

    private void sendPositionInfo() {
        // Sent only when the intent asked for feedback. The relative and absolute fields both
        // carry the same second count, taken from playPosition.
        if (needFeedback) {
            PositionInfo positionInfo = new PositionInfo(1,
                    ModelUtil.toTimeString(totalDuration / 1000),
                    "<dc:title>" + message.getMessageBody().getSummary() + "</dc:title><upnp:class>object.item.audioItem</upnp:class>" +
                            "<duration=" + totalDuration + "\"/>",
                    getTrackId(),
                    ModelUtil.toTimeString(playPosition / 1000),
                    ModelUtil.toTimeString(playPosition / 1000),
                    playPosition / 1000,
                    playPosition / 1000);
            ImMessageHelper.send(message.getAuthorUserId(), positionInfo);
        }
    }

    class ProgressTask extends TimerTask {
        /**
         * Runs on the Timer's own thread, not the main thread. The position reaches the UI through
         * a PlaybackPositionEvent delivered on MAIN. A failing getCurrentPosition leaves the last
         * playPosition in place.
         */
        public void run() {
            if (binder != null) {
                try {
                    playPosition = binder.getCurrentPosition();
                }
                catch (Exception e) {
                }
            }
            // Skips posting while a seek preview is in progress, so the previewed position on the
            // bar is kept.
            if (seekCount == 0) {
                EventBus.getDefault().post(new PlaybackPositionEvent(playPosition));
            }
        }
    }

    private void updateTransportState(TransportState state) {
        // Feedback goes out before the local state machine update and regardless of whether that
        // update fails.
        if (needFeedback) {
            ImMessageHelper.send(message.getAuthorUserId(), new TransportInfo(state));
        }

        try {
            Class pbClazz = PBPaused.class;
            // PLAYING maps to PBPlaying and STOPPED to PBStopped. Every other state, such as
            // PAUSED_PLAYBACK, falls back to PBPaused. Exceptions from the renderer are swallowed.
            if(state.compareTo(TransportState.PLAYING) == 0) {
                pbClazz = PBPlaying.class;
            }
            else if (state.compareTo(TransportState.STOPPED) == 0) {
                pbClazz =  PBStopped.class;
            }

            MediaRenderer.getInstance().getAVTransportService().transferStateMachine(MediaRenderer.getPlayerInstanceId(), pbClazz);

            TransportInfo transportInfo = new TransportInfo(state);
            MediaRenderer.getInstance().getAVTransport().setTransportInfo(transportInfo);
        }
        catch (Exception e) {
        }
    }

    /**
     * Because the subscription is sticky, a query posted before registration is answered when the
     * activity registers. The reply goes to the querying user, not the message author.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleMessage(PositionQueryEvent event) {
        PositionInfo positionInfo = new PositionInfo(1,
                ModelUtil.toTimeString(totalDuration / 1000),
                "<dc:title>" + message.getMessageBody().getSummary() + "</dc:title><upnp:class>object.item.audioItem</upnp:class>" +
                        "<duration=" + totalDuration + "\"/>",
                getTrackId(),
                ModelUtil.toTimeString(playPosition / 1000),
                ModelUtil.toTimeString(playPosition / 1000),
                playPosition / 1000,
                playPosition / 1000);
        ImMessageHelper.send(event.getUserId(), positionInfo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleMessage(PlayRequestEvent event) {
        // Defaults to PAUSED_PLAYBACK, which is also the answer when no binder is bound. stopped
        // takes precedence, and state 2 maps to PLAYING.
        TransportState state = TransportState.PAUSED_PLAYBACK;
        if (stopped) {
            state = TransportState.STOPPED;
        }
        else if (binder != null) {
            // 状态2为正在播放
            if (binder.getState() == 2) {
                state = TransportState.PLAYING;
            }
        }
        ImMessageHelper.send(event.getUserId(), new TransportInfo(state));
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleMessage(MediaInfoQueryEvent event) {
        // Reports a single track, with its duration in whole seconds.
        MediaInfo mediaInfo = new MediaInfo(getTrackId(),
                "<dc:title>" + message.getMessageBody().getSummary() + "</dc:title><upnp:class>object.item.audioItem</upnp:class>" +
                        "<duration=" + totalDuration + "\"/>"
                , new UnsignedIntegerFourBytes(1),
                ModelUtil.toTimeString(totalDuration / 1000),
                StorageMedium.NOT_IMPLEMENTED);
        ImMessageHelper.send(event.getUserId(), mediaInfo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(VolumeUpEvent event) {
        UnsignedIntegerTwoBytes currentVolume = new UnsignedIntegerTwoBytes(0);

        AudioManager audioManager = (AudioManager) App.getAppContext()
                .getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Raises the volume by a tenth of the maximum, truncated. For example, max 15 and
            // current 7 give 8.5, so 8. With max 5 the half step truncates away, and 3 stays at 3.
            int volume = (int) (current + 0.1 * max);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    Math.min(max, volume), AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            audioManager.setMode(AudioManager.MODE_INVALID);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(VolumeDownEvent event) {
        AudioManager audioManager = (AudioManager) App.getAppContext()
                .getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // The cast truncates toward zero. Max 15 and current 7 give 5.5, so 5. Current 0 gives
            // -1.5, so -1, which Math.max lifts to 0.
            int volume = (int) (current - 0.1 * max);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    Math.max(0, volume), AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            audioManager.setMode(AudioManager.MODE_INVALID);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(SetVolumeEvent event) {
        // Parses the percentage from a string, so non-numeric text throws NumberFormatException
        // before any volume change.
        int targetVolume = Integer.parseInt(event.volume);
        AudioManager audioManager = (AudioManager) App.getAppContext()
                .getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Converts a percentage into a stream index with integer math. For example, 50 with
            // max 15 gives 750 / 15, so 7.
            int volume = targetVolume * max / 100;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    volume, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            audioManager.setMode(AudioManager.MODE_INVALID);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(VolumeQueryEvent event) {
        AudioManager audioManager = (AudioManager) App.getAppContext()
                .getSystemService(Context.AUDIO_SERVICE);
        UnsignedIntegerTwoBytes currentVolume = new UnsignedIntegerTwoBytes(0);
        if (audioManager != null) {
            int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // The reverse of the conversion in SetVolumeEvent. For example, current 7 with max 15
            // gives 700 / 15, so 46. With no AudioManager the reply is 0.
            currentVolume = new UnsignedIntegerTwoBytes(current * 100 / max);
        }
        ImMessageHelper.send(event.getUserId(), currentVolume);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleMessage(RemoteCommandEvent event) {
        // Commands are ignored with no binder or while the activity is finishing. Being sticky, a
        // command posted before registration is replayed when the activity registers.
        if (binder != null) {
            if (isFinishing()) {
                return;
            }
            // Resumes only when the player is not already in state 2, so repeating the command
            // does not restart the statistics.
            if (event.command.equals("set_statr")) {
                // 状态2为正在播放
                if (binder.getState() != 2) {
                    resumePlayback();
                }
            }
            else if (event.command.equals("set_restart")) {
                resetPlayback();
            }
            else if (event.command.equals("set_stop")) {
                binder.stop();
            }
            else if (event.command.equals("set_pause")) {
                pausePlayback();
            }
        }
    }
}
