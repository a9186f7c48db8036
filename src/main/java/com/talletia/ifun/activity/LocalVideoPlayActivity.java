/*
 * Plays one video from a list delivered by a sticky event, and lets the user control it with
 * buttons, a seek bar and screen swipes, or push it to a selected playback device. Creation wires
 * the views and player callbacks, then starts the current item. A one-second timer reads the
 * position off the main thread and posts it through the event bus, where the seek bar and time
 * text are updated. The controller bar auto-hides through a delayed handler message that checks
 * when it was last shown, whether the list popup is open and whether playback runs. An incoming
 * call pauses playback and resumes it once the line is idle again.
 */
package com.talletia.ifun.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.cloud.media.player.IMediaPlayer;
import com.baidu.cloud.videoplayer.widget.BDCloudVideoView;
import com.umeng.analytics.MobclickAgent;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.Player.NoOpTransferCallback;
import com.talletia.Player.PushParams;
import com.talletia.Player.RemoteMediaPlayer;
import com.talletia.device.IntCache;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.adapter.MusicPopAdapter;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.FileUtil;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.data.local.sqlite.beans.PushHistoryBean;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.manager.StringMapCache;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.model.PushHistoryModelImpl;
import com.talletia.ifun.view.PreviewModeController;
import com.talletia.server.MediaServerManager;
import com.talletia.ifun.base.utils.statistics.StatisticsHelper;
import com.talletia.util.AvDescriptionInfo;
import com.talletia.util.AvInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;


import org.jupnp.model.ModelUtil;
import org.jupnp.model.action.ActionInvocation;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Handles every button click and seek-bar change itself; currentUri, localSource, sendButton and
 * pushProgressBar are inherited fields that this class reads and assigns.
 */
public class LocalVideoPlayActivity extends MediaTransferActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Page name passed to the analytics agent on each resume and pause, so both calls must use the
     * same string.
     */
    private final String title = "视频本地播放";
    /**
     * The only message code PlayHandler acts on; any other code is ignored.
     */
    private static int MSG_HIDE_CONTROLLER = 123;

    protected static final float SCALE_FACTOR = 100f;

    /**
     * Total length in milliseconds, used as the seek bar maximum and as the upper clamp for swipe
     * seeking.
     */
    private int duration;
    /**
     * Last position in milliseconds read by the progress timer; it is reset to 0 when another item
     * is chosen, and a value above 0 lets updateDuration and resumeOnStart resume from it.
     */
    private int currentPosition;
    /**
     * -1 means no brightness swipe is in progress; the first scroll of a gesture captures the
     * window value here and hideOperateView resets it on finger up.
     */
    private float startBrightness = -1;
    /**
     * Same -1 sentinel as startBrightness, but for the music stream volume at the start of a
     * vertical swipe.
     */
    private int startVolume = -1;
    private int maxVolume;
    /**
     * Time the controller was last shown; PlayHandler compares against it so that a hide request
     * left over from an earlier show is ignored.
     */
    private long lastTouchTime;
    /**
     * True while the video list popup is open, which blocks auto-hiding of the controller.
     */
    private boolean listShowing;
    /**
     * Index into videoList of the item being played; playNext and playPrevious wrap it around at
     * both ends.
     */
    private int currentIndex;

    private TelephonyManager telephonyManager;

    /**
     * Non-null only while progress reporting runs; startProgressTimer checks for null so at most
     * one timer exists at a time.
     */
    private TimerTask progressTimerTask;
    private Timer progressTimer;
    private GestureDetector gestureDetector;
    private AudioManager audioManager;
    private PopupWindow videoListPopup;
    private MusicPopAdapter videoListAdapter;

    //views
    private BDCloudVideoView videoView;
    private ImageView videoListButton, startButton, pauseButton, nextButton, lastButton, backButton;

    private RelativeLayout operateLayout;
    private TextView operateImage, operateText;
    private RelativeLayout controllerLayout;
    private TextView curTimeText, maxTimeText;
    private SeekBar seekBar;
    private PreviewModeController previewController;

    private String unusedTag;
    /**
     * Items delivered by the sticky AvInfo event; it stays null until such an event arrives, and
     * pushToDevice returns early while it is null.
     */
    public List<AvDescriptionInfo> videoList;

    private AvInfo avInfo;

    @Override
    public int getLayoutId() {
        return R.layout.videoplay;
    }

    //手机屏幕旋转：90 或 270 横屏，其他竖屏
    private void setScreenOrientation(int transverse) {
        // Rotation of 90 or 270 degrees means landscape and anything else portrait; each branch
        // requests a change only when the current request differs.
        if ((transverse == 90) || (transverse == 270)) {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

        }

    }


    /**
     * The order of steps matters: views must exist before initPlayer attaches listeners to
     * videoView, and playCurrentVideo needs currentUri and localSource, which the AvInfo
     * subscriber sets, plus the listeners, so the prepared callback can fill in duration.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this window is visible, so the screen doesn't time out during
        // playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initData();
        initViews();
        initPlayer();
        playCurrentVideo();

    }

    public void initViews() {
        backButton = (ImageView) findViewById(R.id.videoplay_back);
        videoView = (BDCloudVideoView) findViewById(R.id.surface_view);
        operateLayout = (RelativeLayout) findViewById(R.id.operate_view);
        operateImage = (TextView) findViewById(R.id.operate_image);
        operateText = (TextView) findViewById(R.id.progress);
        controllerLayout = (RelativeLayout) findViewById(R.id.controller_layout);
        curTimeText = (TextView) findViewById(R.id.cur_time);
        maxTimeText = (TextView) findViewById(R.id.max_time);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        videoListButton = (ImageView) findViewById(R.id.video_list);
        startButton = (ImageView) findViewById(R.id.start);
        pauseButton = (ImageView) findViewById(R.id.pause);
        nextButton = (ImageView) findViewById(R.id.next);
        lastButton = (ImageView) findViewById(R.id.last);
        sendButton = (ImageView) findViewById(R.id.send);
        pushProgressBar = (ProgressBar) findViewById(R.id.push_progress);
        // The handler must exist before scheduleHideControls posts to it; it is created on the
        // main thread, so its messages run there and may touch views.
        hideHandler = new PlayHandler(this);
        scheduleHideControls();
        bindListeners();

    }


    /**
     * Holds the activity only weakly, so a delayed hide message still queued after the activity is
     * gone neither keeps it alive nor touches its views.
     */
    public static class PlayHandler extends Handler {
        WeakReference<LocalVideoPlayActivity> mActivity;

        public PlayHandler(LocalVideoPlayActivity activity) {
            mActivity = new WeakReference<LocalVideoPlayActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_HIDE_CONTROLLER && mActivity.get() != null) {
                // Hides only if the list is closed, playback runs and more than 4900 ms have
                // passed since lastTouchTime; the delay is 5000 ms, so the 100 ms slack absorbs
                // timer drift. Example: shown at t=0, hidden at t=3000, shown again at t=3000, the
                // old timer fires at t=5000 and 2000 < 4900, so nothing happens.
                if (!mActivity.get().listShowing && System.currentTimeMillis() - mActivity.get().lastTouchTime > 4900 && mActivity.get().videoView != null && mActivity.get().videoView.isPlaying()) {
                    mActivity.get().controllerLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Receives hide requests both from scheduleHideControls and from the Timer started in
     * toggleControllerVisibility.
     */
    private PlayHandler hideHandler;

    /**
     * Initial auto-hide after creation; lastTouchTime is still 0 then, so only the list and
     * playing checks decide.
     */
    private void scheduleHideControls() {
        Message msg = Message.obtain();
        msg.what = MSG_HIDE_CONTROLLER;
        hideHandler.sendMessageDelayed(msg, 5000);
    }

    public void bindListeners() {
        backButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        lastButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        videoListButton.setOnClickListener(this);

        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Registers the prepared, completion, error and info callbacks, the call listener, the swipe
     * detector and the volume range, then refreshes the inherited send state.
     */
    public void initPlayer() {
        videoView.setVideoScalingMode(1);
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer player) {
                onVideoPrepared();
            }
        });
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer player) {
                onVideoCompleted();
            }
        });

        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer player, int what, int extra) {
                return onVideoError(what, extra);
            }
        });

        // Two codes are only logged with their extra value, a fixed set of other codes also shows
        // a playback-error toast, and false is returned in every case.
        videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                switch (what) {
                    case 703:
                        Logger2.debug("zyf", "local video net width " + extra);
                        break;
                    case 10001:
                        Logger2.debug("zyf", "local video degree " + extra);
                        break;
                    case 1:
                    case 200:
                    case -110:
                    case -1010:
                    case 100:
                    case -1004:
                    case -1007:
                        ToastDialogs.showWhiteToast(getApplicationContext(), "媒体播放错误 ");
                        Logger2.debug("zyf", "local video error " + what + " " + extra);
                        break;

                }
                return false;
            }
        });

        registerPhoneListener();
        gestureDetector = new GestureDetector(this, new VolumeGestureListener());
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Stream maximum used in adjustVolume to scale a swipe fraction into volume steps and to
        // turn a step into a percentage.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        this.refreshSendState();
    }

    /**
     * Runs once the source is ready: reads the duration, starts position polling, swaps to the
     * pause button and flips the controller visibility.
     */
    private void onVideoPrepared() {
        updateDuration();
        startProgressTimer();
        pauseButton.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.GONE);
        toggleControllerVisibility();
    }

    /**
     * Resets the UI to position 0, stops polling and leaves the controller visible with the start
     * button, so a tap on start plays the item again.
     */
    private void onVideoCompleted() {
        if (videoView != null) {
            stopProgressTimer();
            pauseButton.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
            curTimeText.setText(ModelUtil.toTimeString((0)));
            seekBar.setProgress(0);
            controllerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops playback on any error and returns false, which marks the error as not handled for the
     * player.
     */
    private boolean onVideoError(int what, int extra) {
        Logger2.debug("zyf local video play", "media player onError " + what + " " + extra);
        videoView.stopPlayback();
        return false;
    }

    /**
     * With no device chosen it opens device selection; otherwise it builds a history record into
     * the push parameters and sends the current item according to the player type.
     */
    @Override
    public void pushToDevice() {
        // Nothing is pushed until the AvInfo event has supplied a list.
        if (videoList == null) {
            return;
        }
        String currentUri = videoList.get(currentIndex).getUri();
        String metaData = videoList.get(currentIndex).getMetaData();
        MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
        if (player != null) {
            if (currentUri != null) {
                // Local items are LOCAL_SOURCE, others DMS_SOURCE, and non-local URIs containing
                // that host suffix are recorded as OSS_SOURCE.
                PushHistoryBean.FromType fromType = localSource ? PushHistoryBean.FromType.LOCAL_SOURCE : PushHistoryBean.FromType.DMS_SOURCE;

                if (!localSource && currentUri.contains(".aliyuncs.com")) {
                    fromType = PushHistoryBean.FromType.OSS_SOURCE;
                }
                final PushHistoryBean bean = buildPushHistory(currentUri, fromType, player.getPlayerType(), PushHistoryBean.MediaType.VIDEO, player.getDeviceAddress());
                PushParams localPushParams = new PushParams();
                localPushParams.putParam("pushInfo", bean);
                StatisticsHelper.onEvent(LocalVideoPlayActivity.this, "big_send", null);
                // Only the "dlna_player" and "remote_player" types are handled; any other type
                // sends nothing.
                switch (player.getPlayerType()) {
                    case "dlna_player":
                        if (localSource) {
                            // A local URI is a key into the app's own media server, so it is
                            // turned into an HTTP address on that server that the device can
                            // fetch.
                            currentUri = "http://" + MediaServerManager.getInstance().serverAddress + "/" + currentUri;
                        }
                        player.playMedia(currentUri, metaData, new AvInfo("video-item-"), localPushParams, new NoOpTransferCallback() {
                            @Override
                            public void onSuccess(PushParams pushParams, ActionInvocation actionInvocation, String result) {
                                super.onSuccess(pushParams, actionInvocation, result);
                                onPushResult(pushParams, actionInvocation, result);
                            }
                        });
                        // After sending to the renderer, the preview controller is shown and the
                        // local copy is paused so both don't play at once.
                        showPreviewController(player.getDeviceName(), getPushSource(currentUri, fromType));
                        pausePlayback();
                        break;
                    case "remote_player":
                        // Remote players only accept local files; other sources show a toast and
                        // stop.
                        if (!localSource) {
                            ToastDialogs.showCustomToast(getApplicationContext(), "啊呜~，还不支持发送其他设备的内容到远程设备哦~~", 1);
                            return;
                        }
                        // Maps the URI back to a file path; an unknown URI sends nothing.
                        String path = MediaServerManager.getInstance().getVideoPathMap().get(currentUri);
                        if (path == null) {
                            return;
                        }
                        String mediaToken = StringMapCache.getInstance().get(path);
                        // A cached token for the path lets it send the token alone, record 100 for
                        // the URI in IntCache and post an event with 100 for that URI and device
                        // address.
                        if (!TextUtils.isEmpty(mediaToken)) {
                            ((RemoteMediaPlayer) player).sendMedia(mediaToken, new AvInfo("video-item-"), localPushParams, null);
                            IntCache.getInstance().put(currentUri, 100);
                            EventBus.getDefault().post(new EventMessage.DeviceInfoEvent(100, currentUri, player.getDeviceAddress()));
                        } else {
                            int progress = IntCache.getInstance().get(currentUri);
                            // A cached value from 0 to 99 makes a repeated tap return without
                            // starting a second send for the same URI.
                            if (progress >= 0 && progress < 100) {
                                return;
                            }
                            // Marks the URI with 0 before the send call, so the check above blocks
                            // duplicates until the value changes.
                            IntCache.getInstance().put(currentUri, 0);
                            player.playMedia(currentUri, metaData, new AvInfo("video-item-"), localPushParams, new NoOpTransferCallback() {
                                @Override
                                public void onSuccess(PushParams pushParams, ActionInvocation actionInvocation, String result) {
                                    super.onSuccess(pushParams, actionInvocation, result);
                                    onPushResult(pushParams, actionInvocation, result);
                                }
                            });
                        }
                        break;
                }
            }
        } else {
            selectDevice();
        }
    }

    /**
     * Builds the name shown in the preview controller: the file name of the mapped path for local
     * items, the list item name for DMS items, and otherwise the file name taken from the URL.
     */
    private String getPushSource(String url, PushHistoryBean.FromType fromType) {
        String fileName = "";
        if (fromType == PushHistoryBean.FromType.LOCAL_SOURCE) {
            String currentUri = videoList.get(currentIndex).getUri();
            String path = MediaServerManager.getInstance().getVideoPathMap().get(currentUri);
            fileName = FileUtil.getFileNameNoSuffix(path);
        } else if (fromType == PushHistoryBean.FromType.DMS_SOURCE) {
            fileName = videoList.get(currentIndex).getName();
        } else {
            fileName = FileUtil.getFileNameNoSuffix(url);
        }
        return fileName;
    }

    /**
     * Saves the history record carried in the push parameters once a send succeeds; a non-empty
     * result string replaces the thumbnail path.
     */
    private void onPushResult(PushParams pushParams, ActionInvocation actionInvocation, String result) {
        if (pushParams != null && pushParams.getParam("pushInfo") != null) {
            PushHistoryBean bean = (PushHistoryBean) pushParams.getParam("pushInfo");
            if (!TextUtils.isEmpty(result)) {
                bean.setThumbnailPath(result);
            }
            new PushHistoryModelImpl().saveHistory(bean);
        }
    }

    /**
     * Returns null when a local item has no mapped path, its file is missing or has no name, for
     * every DMS item, when a URL yields no file name, and on any exception; otherwise all fields
     * are filled and the push time is the current clock.
     */
    private PushHistoryBean buildPushHistory(String currentUri, PushHistoryBean.FromType fromType, String playerType,
                                             PushHistoryBean.MediaType mediaType, String deviceAddress) {
        long size = 0;
        String fileName = "";
        String filePath = "";
        String thumbNailPath = "";
        try {
            // Local items record the file path and its size in bytes, and keep an empty thumbnail
            // path.
            if (fromType == PushHistoryBean.FromType.LOCAL_SOURCE) {
                String path = MediaServerManager.getInstance().getVideoPathMap().get(currentUri);
                if (TextUtils.isEmpty(path)) {
                    return null;
                }
                File file = new File(path);
                if (!file.exists()) {
                    return null;
                }
                filePath = path;
                size = file.length();
                fileName = FileUtil.getFileNameNoSuffix(filePath);
                if (TextUtils.isEmpty(fileName)) {
                    return null;
                }
            } else if (fromType == PushHistoryBean.FromType.DMS_SOURCE) {
                return null;
            } else {
                // Remote URLs record no file path or size; the URL itself is kept as the thumbnail
                // path.
                fileName = FileUtil.getFileNameNoSuffix(currentUri);
                if (TextUtils.isEmpty(fileName)) {
                    return null;
                }
                thumbNailPath = currentUri;
            }

            PushHistoryBean bean = new PushHistoryBean();
            String userId = UserManager.getInstance().getUser().uid;
            bean.setUserId(userId == null ? "" : userId);
            bean.setFileName(fileName);
            bean.setFilePath(filePath);
            bean.setThumbnailPath(thumbNailPath);
            bean.setFileSize(size);
            bean.setPushTime(System.currentTimeMillis());
            bean.setMediaType(mediaType);
            bean.setFromType(fromType);
            // Any player type other than "dlna_player" is recorded as REMOTE_IM.
            bean.setPushType(playerType.equals("dlna_player") ? PushHistoryBean.PushType.LOCAL_DLNA : PushHistoryBean.PushType.REMOTE_IM);
            bean.setFromDeviceId("");
            bean.setToDeviceId("");
            return bean;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Besides analytics tracking, playback continues only if it was running when the activity was
     * paused, as resumeOnStart decides.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(title);
        MobclickAgent.onResume(this);
        this.resumeOnStart();
    }

    /**
     * Pauses playback but, unlike pausePlayback, keeps the pause button visible, which is how
     * resumeOnStart later knows playback had been running.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(title);
        MobclickAgent.onPause(this);
        this.pauseOnStop();
    }


    /**
     * Stops call callbacks first, then releases the player and nulls the view so the timer task
     * and call listener see null, stops polling and drops queued hide messages before the base
     * teardown.
     */
    @Override
    public void onDestroy() {
        unregisterPhoneListener();
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.release();
            videoView = null;
        }
        stopProgressTimer();
        hideHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Listening to call state needs the phone-state permission; a SecurityException or any other
     * failure is caught and logged, and playback works without call handling.
     */
    private void registerPhoneListener() {
        try {
            this.telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
            phoneStateListener = new CallStateListener(this);
            this.telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            Logger2.error("DK", "没有\"READ_PHONE_STATE\"权限");
        }
    }

    private CallStateListener phoneStateListener;

    /**
     * Pauses on ringing and resumes on idle only if this listener itself paused a playing video;
     * the off-hook state is not handled, so answering a call leaves it paused until the line is
     * idle.
     */
    private static class CallStateListener extends PhoneStateListener {
        /**
         * Tells a pause caused by a ringing call apart from one made by the user, so an idle state
         * never starts a video the user had stopped.
         */
        boolean wasPlayingBeforeCall = false;
        WeakReference<LocalVideoPlayActivity> mRefer;

        public CallStateListener(LocalVideoPlayActivity activity) {
            mRefer = new WeakReference<LocalVideoPlayActivity>(activity);
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (mRefer.get() != null && mRefer.get().videoView != null && !mRefer.get().videoView.isPlaying()) {
                        if (wasPlayingBeforeCall) {
                            mRefer.get().videoView.start();
                            wasPlayingBeforeCall = false;
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    if (mRefer.get().videoView != null && mRefer.get().videoView.isPlaying()) {
                        mRefer.get().videoView.pause();
                        wasPlayingBeforeCall = true;
                    }
                    break;
            }
        }
    }

    /**
     * LISTEN_NONE detaches the listener from the telephony service; both fields are then nulled so
     * a repeated call does nothing.
     */
    private void unregisterPhoneListener() {
        try {
            if (this.telephonyManager != null && this.phoneStateListener != null) {
                this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            this.phoneStateListener = null;
            this.telephonyManager = null;
        } catch (Exception e) {
            Logger2.error("DK", e.getMessage());
        }
    }

    /**
     * Sticky, so the last posted AvInfo is delivered as soon as this instance registers, even if
     * it was posted before the activity existed; it runs on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleMessage(AvInfo mAvInfo) {
        // Only events whose media type is "video-item-" are taken; other media types leave the
        // current list untouched.
        if (mAvInfo != null && mAvInfo.getMediaType().equals("video-item-")) {
            avInfo = mAvInfo;
            currentIndex = mAvInfo.getPosition();
            videoList = mAvInfo.getAvDescriptionInfoList();
            // With a null list the URI stays null and nothing can be played or pushed.
            currentUri = videoList == null ? null : videoList.get(currentIndex).getUri();
            videoListAdapter = new MusicPopAdapter(videoList, this, currentIndex);
            videoListAdapter.notifyDataSetChanged();
            localSource = mAvInfo.isLocal();
        }
    }

    /**
     * Progress is set in milliseconds to match the seek bar maximum, while the text shows whole
     * seconds; the null check skips updates arriving before the views exist.
     */
    private void updateProgressBar(int currentPosition) {
        if (seekBar != null) {
            seekBar.setProgress(currentPosition);
            curTimeText.setText(ModelUtil.toTimeString((currentPosition / 1000)));
        }
    }

    /**
     * Takes the player's duration and, if it reports 0, reads the duration metadata directly from
     * the file or, for http URLs, through the header overload with an empty header map.
     */
    private void updateDuration() {
        if (videoView != null) {
            duration = videoView.getDuration();
            String playingUri = videoView.getCurrentPlayingUrl();
            if (duration == 0 && playingUri != null) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    if (playingUri.startsWith("http")) {
                        retriever.setDataSource(playingUri, new HashMap<>());
                    } else {
                        retriever.setDataSource(playingUri);
                    }
                    String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (durationStr != null) {
                        duration = Integer.parseInt(durationStr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // The retriever is released in every case, and a failure while releasing
                        // is ignored.
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
            }
            // The maximum is in milliseconds, so seek bar progress maps straight onto seekTo
            // positions.
            seekBar.setMax(duration);
            maxTimeText.setText(ModelUtil.toTimeString((duration / 1000)));
            // A positive position left from earlier polling is restored instead of starting the
            // prepared source from zero.
            if (currentPosition > 0) {
                videoView.seekTo(currentPosition);
            }
        }
    }

    /**
     * Returns the file path the media server maps to this URI, or the URI unchanged when it is not
     * in the map.
     */
    public String resolveLocalPath(String currentUri) {
        String path = MediaServerManager.getInstance().getVideoPathMap().get(currentUri);
        return path != null ? path : currentUri;
    }


    /**
     * Each control button is routed to one action; back only finishes the activity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start:
                this.resumePlayback();
                break;
            case R.id.next:
                this.playNext();
                break;
            case R.id.send:
                this.pushToDevice();
                break;
            case R.id.videoplay_back:
                this.finish();
                break;
            case R.id.video_list:
                this.toggleVideoList();
                break;
            case R.id.last:
                this.playPrevious();
                break;
            case R.id.pause:
                this.pausePlayback();
                break;
        }
    }

    /**
     * Does nothing unless playing; it swaps to the start button and stops polling so the seek bar
     * freezes.
     */
    private void pausePlayback() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            pauseButton.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
            stopProgressTimer();
        }
    }

    /**
     * Does nothing if already playing; otherwise it mirrors pausePlayback and also flips the
     * controller visibility.
     */
    private void resumePlayback() {
        if (videoView != null && !videoView.isPlaying()) {
            videoView.start();
            toggleControllerVisibility();
            pauseButton.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.GONE);
            startProgressTimer();
        }
    }

    /**
     * Moves forward with wrap-around and restarts from position 0; an empty or missing list does
     * nothing.
     */
    private void playNext() {
        if (videoList == null || videoList.isEmpty()) {
            return;
        }

        // Example: with 3 items at index 2, the index becomes 3, which is out of range, so it
        // wraps to 0.
        currentIndex++;
        if (currentIndex >= videoList.size()) {
            currentIndex = 0;
        }
        currentUri = videoList.get(currentIndex).getUri();
        currentPosition = 0;
        this.restartPlayback();
    }

    /**
     * Mirror of playNext: with 3 items at index 0, the index becomes -1 and wraps to 2.
     */
    private void playPrevious() {
        if (videoList == null || videoList.isEmpty()) {
            return;
        }

        currentIndex--;
        if (currentIndex < 0) {
            currentIndex = videoList.size() - 1;
        }
        currentUri = videoList.get(currentIndex).getUri();
        currentPosition = 0;
        this.restartPlayback();
    }

    private void toggleVideoList() {
        toggleVideoListPopup();
    }

    /**
     * Skipped once onDestroy has nulled the view.
     */
    private void restartPlayback() {
        if (videoView != null) {
            videoView.stopPlayback();
            playCurrentVideo();
        }
    }

    /**
     * A new popup is built on each showing, then the highlighted row is synced and the popup is
     * dropped below the controller.
     */
    private void showVideoList() {
        createVideoListPopup();
        refreshVideoList();
        videoListPopup.showAsDropDown(controllerLayout, 0, 0);
        // Set after showing so PlayHandler won't hide the controller under the open list.
        listShowing = true;
    }

    /**
     * Opens the list when there is no popup yet or it is closed, otherwise closes it.
     */
    private void toggleVideoListPopup() {
        if (videoListPopup != null) {
            if (videoListPopup.isShowing()) {
                videoListPopup.dismiss();
            } else {
                showVideoList();
            }
        } else {
            showVideoList();
        }
    }

    private void refreshVideoList() {
        if (videoListAdapter != null) {
            videoListAdapter.setSelectedIndex(currentIndex);
            videoListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a full-width popup half the screen height over the shared adapter; picking a row
     * plays that item from the start.
     */
    private void createVideoListPopup() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View videoListLayout = inflater.inflate(R.layout.musiclist, null);
        ListView videoListView = (ListView) videoListLayout.findViewById(R.id.listView);
        videoListView.setAdapter(videoListAdapter);
        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Also closes the popup, which through the dismiss listener clears listShowing and
                // flips the controller.
                currentIndex = position;
                currentUri = videoList == null ? null : videoList.get(currentIndex).getUri();
                refreshVideoList();
                videoListPopup.dismiss();
                currentPosition = 0;
                LocalVideoPlayActivity.this.restartPlayback();
            }
        });
        // Scrolls the list so the playing item is the top row when it opens.
        videoListView.setSelectionFromTop(currentIndex, 0);
        videoListPopup = new PopupWindow(videoListLayout, WindowManager.LayoutParams.MATCH_PARENT, CommonUtils.getScreenHeight(getApplicationContext()) / 2);
        videoListPopup.setAnimationStyle(R.style.ControllerWindowShow);
        videoListPopup.setFocusable(true);
        // Gives the popup a background drawable which, together with focusability, lets an outside
        // touch or back dismiss it.
        videoListPopup.setBackgroundDrawable(new BitmapDrawable());
        videoListPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                listShowing = false;
                toggleControllerVisibility();
            }
        });
    }

    /**
     * e1 is the down event of the whole gesture, so every offset is measured from where the finger
     * first landed, not from the previous scroll step.
     */
    private class VolumeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            // dy is positive when swiping up and dx positive when swiping left, in pixels.
            float mOldX = e1.getX(), mOldY = e1.getY();
            float x = e2.getX();
            float y = e2.getY();
            float dx = mOldX - x;
            float dy = mOldY - y;
            int screenWidth = CommonUtils.getScreenWidth(LocalVideoPlayActivity.this);
            int screenHeight = CommonUtils.getScreenHeight(LocalVideoPlayActivity.this);
            // A start in the right third with over 100 px vertical travel sets volume from travel
            // divided by screen height; on a 1080 px wide screen that means a start beyond x=720.
            if (mOldX > screenWidth * 2.0 / 3.0 && Math.abs(mOldY - y) > 100) {//右音量
                adjustVolume(dy / screenHeight);//屏幕宽高比例滑动
                return true;
            } else if (mOldX < screenWidth / 3.0 && Math.abs(mOldY - y) > 100) {//左亮度
                adjustBrightness(dy / screenHeight);
                return true;
            } else {
                // Horizontal travel beyond 100 px either way seeks; -dx is positive for a swipe to
                // the right, which moves forward.
                if (dx > 100) {
                    seekBySwipe(-dx / screenWidth);
                } else if (dx < -100) {//右负 左正
                    seekBySwipe(-dx / screenWidth);
                }
                // Seeking does not consume the event, so an UP later still reaches onTouchEvent's
                // switch to hide the overlay.
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

        }
    }

    /**
     * Polls once a second starting right away; a cancelled Timer can't be rescheduled, so
     * stopProgressTimer discards it and a fresh one is created here.
     */
    private void startProgressTimer() {
        if (progressTimer == null) {
            progressTimer = new Timer();
            progressTimerTask = new ProgressTimerTask();
            progressTimer.schedule(progressTimerTask, 0, 1000);
        }
    }

    /**
     * Cancels the task and its timer and nulls both, so the next start builds a new pair.
     */
    private void stopProgressTimer() {
        if (progressTimerTask != null) {
            progressTimerTask.cancel();
            progressTimer.cancel();
            progressTimer.purge();
            progressTimerTask = null;
            progressTimer = null;
        }
    }

    /**
     * Runs on the Timer's background thread, so it only reads the position and hands it to the
     * main thread through the event bus instead of touching views.
     */
    class ProgressTimerTask extends TimerTask {

        @Override
        public void run() {
            if (videoView != null) {
                try {
                    // A read that throws keeps the previous value, which is then posted again.
                    currentPosition = videoView.getCurrentPosition();
                } catch (Exception e) {
                }
                // Delivered to the PageSelectEvent subscriber, which moves the seek bar.
                EventBus.getDefault().post(new EventMessage.PageSelectEvent(currentPosition));
            }
        }
    }

    /**
     * Exceptions are swallowed so a player in a bad state can't fail the pause callback.
     */
    private void pauseOnStop() {
        try {
            if (videoView != null && videoView.isPlaying()) {
                videoView.pause();
                stopProgressTimer();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Restarts only when a position was recorded and the pause button is still visible, meaning
     * playback ran when the activity was paused; a video paused by the user shows the start button
     * and stays paused.
     */
    private void resumeOnStart() {
        try {
            if (videoView != null && currentPosition > 0 && pauseButton.getVisibility() == View.VISIBLE) {
                if (!videoView.isPlaying()) {
                    videoView.start();
                    toggleControllerVisibility();
                    startProgressTimer();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads getPlayUrl into the view and starts it; duration and polling begin later in
     * onVideoPrepared, and any failure is only printed.
     */
    private void playCurrentVideo() {
        try {
            videoView.stopPlayback();
            refreshSendState();
            String uri = getPlayUrl();
            videoView.setVideoPath(uri);
            videoView.start();
            toggleControllerVisibility();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Local items play from their file path via resolveLocalPath, others straight from their URI.
     */
    private String getPlayUrl() {
        return localSource ? this.resolveLocalPath(currentUri) : currentUri;
    }

    /**
     * Main-thread end of the progress timer; the event's page field carries the position in
     * milliseconds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.PageSelectEvent mPageSelectEvent) {
        updateProgressBar(mPageSelectEvent.page);
    }

    /**
     * The gesture detector sees each event first; a consumed vertical swipe returns at once,
     * everything else runs the tap and release handling below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        // A down event gets here because the gesture listener doesn't override onDown, whose
        // default returns false.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                hideOperateView();
                break;
            case MotionEvent.ACTION_DOWN:
                toggleControllerVisibility();
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Each call flips the bar; showing it also arms a 5000 ms auto-hide, and hiding it drops
     * queued hide messages.
     */
    private void toggleControllerVisibility() {
        if ((controllerLayout.getVisibility() == View.GONE)) {
            controllerLayout.setVisibility(View.VISIBLE);
            if (hideHandler != null) {
                hideHandler.removeCallbacksAndMessages(null);
            }
            // Stamped before arming the timer so PlayHandler can tell this showing from older
            // timers still running.
            lastTouchTime = System.currentTimeMillis();
            // A one-shot Timer cancels itself after firing and forwards to the handler, which runs
            // the visibility check on the main thread.
            final Timer hideTimer = new Timer();
            hideTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    hideTimer.cancel();
                    Message msg = Message.obtain();
                    msg.what = MSG_HIDE_CONTROLLER;
                    if (hideHandler != null) {
                        hideHandler.sendMessage(msg);
                    }
                }
            }, 5000);
        } else {
            controllerLayout.setVisibility(View.GONE);
            if (hideHandler != null) {
                hideHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * Clears both swipe baselines so the next gesture captures fresh start values, and hides the
     * percent or time overlay.
     */
    private void hideOperateView() {
        startVolume = -1;
        startBrightness = -1;
        operateLayout.setVisibility(View.GONE);
    }

    /**
     * The baseline is read once per gesture and the offset is applied to it, so repeated scroll
     * callbacks don't add up.
     */
    private void adjustVolume(float volumeOffset) {
        if (startVolume == -1) {
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (startVolume < 0) {
                startVolume = 0;
            }
            operateImage.setBackgroundDrawable(getResources()
                    .getDrawable(R.drawable.set_volume));
            operateLayout.setVisibility(View.VISIBLE);
        }
        // Example: maxVolume 15, startVolume 5, a swipe up by 40% of the height gives (int)(15 ×
        // 0.4) + 5 = 11, clamped to 0..15.
        int index = (int) (maxVolume * volumeOffset) + startVolume;
        if (index > maxVolume) {
            index = maxVolume;
        } else if (index < 0) {
            index = 0;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        // Continuing the example, 11 × 100 / 15 = 73 in integer division.
        int percentage = (index * 100) / maxVolume;
        operateText.setText("%" + percentage);

    }

    /**
     * Same baseline scheme as adjustVolume, applied to the window brightness override between 0
     * and 1.
     */
    private void adjustBrightness(float dy) {
        if (startBrightness < 0) {
            // The window value is -1 when no override is set, and that value, like anything below
            // 0.01, is treated as 0.
            startBrightness = getWindow().getAttributes().screenBrightness;
            if (startBrightness <= 0.00f) {
                startBrightness = 0.00f;
            }
            if (startBrightness < 0.01f) {
                startBrightness = 0.00f;
            }
            operateImage.setBackgroundDrawable(getResources()
                    .getDrawable(R.drawable.set_brightness));
            operateLayout.setVisibility(View.VISIBLE);
        }
        WindowManager.LayoutParams lpa = getWindow().getAttributes();
        // Example: start 0.5 plus a swipe up by 30% of the height gives 0.8, shown as 80; results
        // above 1 become 1 and below 0.01 become 0.
        lpa.screenBrightness = startBrightness + dy;
        if (lpa.screenBrightness > 1.0f) {
            lpa.screenBrightness = 1.0f;
        } else if (lpa.screenBrightness < 0.01f) {
            lpa.screenBrightness = 0.00f;
        }
        getWindow().setAttributes(lpa);
        operateText.setText("%" + (int) (lpa.screenBrightness * 100));
    }

    /**
     * Only the sign of the argument matters: each scroll callback moves one second forward or back
     * from the live position, clamped to 0..duration, so a longer swipe seeks further by firing
     * more callbacks.
     */
    private void seekBySwipe(float time) {
        int seekTime = videoView.getCurrentPosition();
        operateLayout.setVisibility(View.VISIBLE);
        // 0 or more means a swipe to the right, so the forward icon is shown.
        if (0 <= time) {//右 0 快进
            operateImage.setBackgroundDrawable(getResources()
                    .getDrawable(R.drawable.fast_forward));
            seekTime += 1000;
            if (seekTime > duration) {
                seekTime = duration;
            }
        } else {
            operateImage.setBackgroundDrawable(getResources()
                    .getDrawable(R.drawable.fast_backward));
            seekTime -= 1000;
            if (seekTime < 0) {
                seekTime = 0;
            }
        }
        videoView.seekTo(seekTime);
        operateText.setText(ModelUtil.toTimeString((seekTime / 1000)) + "/" + ModelUtil.toTimeString((duration / 1000)));
    }


    /**
     * Only drags by the user seek; timer-driven setProgress calls arrive with fromUser false,
     * which stops them feeding back into seekTo.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (videoView != null) {
            if (fromUser) {
                videoView.seekTo(progress);
                curTimeText.setText(ModelUtil.toTimeString((progress / 1000)));
            }

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * The controller is created on the first push and shown only if it isn't already visible.
     */
    public void showPreviewController(String deviceName, String sourceName) {
        if (previewController == null) {
            previewController = new PreviewModeController(this);
        }
        if (!previewController.isShowing()) {
            previewController.show();
        }
    }
}
