/*
 * Plays a list of audio items through a bound RemoteMusicService and can push the current item to
 * a DLNA or remote player. handleMessage(AvInfo) fills playList, position, currentUri and
 * localSource from a sticky event; once the service connects, playCurrent starts the item at
 * position. Playback decisions read binder.getState() (0 and 3 reload, 1 ready, 2 playing), while
 * the playing flag follows the play and stop buttons. progressUpdater polls the binder every
 * second through handler, and PhoneCallListener pauses on ringing and resumes on idle.
 * pushToDevice builds a push-history record and picks the send path from the player type.
 */
package com.talletia.ifun.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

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
import com.talletia.ifun.data.local.sqlite.beans.PushHistoryBean.FromType;
import com.talletia.ifun.data.local.sqlite.beans.PushHistoryBean.MediaType;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.manager.StringMapCache;
import com.talletia.ifun.model.PushHistoryModelImpl;
import com.talletia.ifun.server.RemoteMusicService;
import com.talletia.ifun.view.PreviewModeController;
import com.talletia.server.MediaServerManager;
import com.talletia.ifun.base.utils.statistics.StatisticsHelper;
import com.talletia.util.AvDescriptionInfo;
import com.talletia.util.AvInfo;
import com.talletia.util.StatusBarUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.action.ActionInvocation;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 功能描述：手机本地音乐 Activity 类
 */
public class LocalMusicPlayActivity extends MediaTransferActivity implements View.OnClickListener,
        RemoteMusicService.PlayStateListener {
    private ImageView backButton;

    private RelativeLayout startLayout;

    private ImageView playButton;

    private ImageView stopButton;

    private ImageView nextButton;

    private ImageView playListButton;

    private ImageView dolphinView;

    private TextView musicNameText;
    private TextView currentTimeText;
    private TextView maxTimeText;

    /**
     * Progress is in milliseconds: its max is set to binder.getDuration() when a track is ready,
     * and progressUpdater writes getCurrentPosition() into it.
     */
    public SeekBar seekBar;

    /**
     * Index into playList of the current item; playNext and playPrevious wrap it at both ends.
     */
    public int position;

    public List<AvDescriptionInfo> playList;

    /**
     * Created lazily on the first show and kept for reuse until releaseResources dismisses and
     * clears it.
     */
    private PopupWindow listPopup;

    private ImageView prevButton;

    /**
     * Created in initPlayer and set to null in releaseResources, so anything posting to it must
     * not run after onDestroy.
     */
    private Handler handler;

    /**
     * Configured in startAnimations but not started there; togglePlayPause and the NextEvent
     * handler start it, and pausing or pushing ends it.
     */
    private ObjectAnimator rotateAnimator;

    /**
     * Pulsing scale and alpha loop that runs while a track is loading: playCurrent restarts it and
     * the NextEvent handler ends it.
     */
    private AnimatorSet animatorSet;

    private PhoneCallListener phoneListener;

    private TelephonyManager telephonyManager;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; every use checks it
     * first except the NextEvent handler.
     */
    private RemoteMusicService.PlayerBinder binder;

    /**
     * Built anew on each AvInfo event; a popup created earlier keeps the adapter instance it was
     * created with.
     */
    private MusicPopAdapter listAdapter;

    private AvInfo avInfo;

    /**
     * Set true only by showStopButton and false only by showPlayButton, so it tracks the visible
     * button rather than the service state.
     */
    private boolean playing;

    /**
     * Set only in onBackPressed; when true, onPause no longer pauses playback and onPlayFinished
     * no longer advances to the next track.
     */
    private boolean exiting;

    private PreviewModeController previewController;
    private final String pageName = "音乐本地播放";

    @Override
    public int getLayoutId() {
        return R.layout.musicshow;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: initPlayer binds the service, and onServiceConnected calls playCurrent,
        // which writes to the views that initViews looks up.
        initData();
        initViews();
        initPlayer();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        startLayout = (RelativeLayout) findViewById(R.id.rl_start);
        playButton = (ImageView) findViewById(R.id.c_start);
        stopButton = (ImageView) findViewById(R.id.c_stop);
        currentTimeText = (TextView) findViewById(R.id.cur_time);
        maxTimeText = (TextView) findViewById(R.id.max_time);
        prevButton = (ImageView) findViewById(R.id.pre);
        nextButton = (ImageView) findViewById(R.id.next);
        playListButton = (ImageView) findViewById(R.id.musiclist);
        seekBar = (SeekBar) findViewById(R.id.m_seekbar);
        musicNameText = (TextView) findViewById(R.id.music_name);
        pushProgressBar = (ProgressBar) findViewById(R.id.push_progress);
        sendButton = (ImageView) findViewById(R.id.send);
        dolphinView = (ImageView) findViewById(R.id.dolphin);
        startAnimations();
        setListeners();
    }

    /**
     * The pulse set starts at once and repeats forever: each property goes from 0.5 to 1.0 in 1 s
     * and back, so one full pulse takes 2 s.
     */
    private void startAnimations() {
        // 漂浮效果
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(dolphinView, "scaleX", 0.5f, 1.0f);
        animatorX.setDuration(1000);
        animatorX.setRepeatMode(ValueAnimator.REVERSE);
        animatorX.setRepeatCount(ValueAnimator.INFINITE);

        ObjectAnimator animatorY = ObjectAnimator.ofFloat(dolphinView, "scaleY", 0.5f, 1.0f);
        animatorY.setDuration(1000);
        animatorY.setRepeatMode(ValueAnimator.REVERSE);
        animatorY.setRepeatCount(ValueAnimator.INFINITE);

        ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(dolphinView, "alpha", 0.5f, 1.0f);
        animatorAlpha.setDuration(1000);
        animatorAlpha.setRepeatMode(ValueAnimator.REVERSE);
        animatorAlpha.setRepeatCount(ValueAnimator.INFINITE);

        animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorX, animatorY, animatorAlpha);
        animatorSet.start();

        // 转动效果
        rotateAnimator = ObjectAnimator.ofFloat(dolphinView, "rotation", 0F, -45F, 45F, -45F);
        rotateAnimator.setDuration(3000);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ValueAnimator.REVERSE);
        rotateAnimator.setInterpolator(null);
    }

    public void setListeners() {
        backButton.setOnClickListener(this);
        startLayout.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        playListButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener());
        sendButton.setOnClickListener(this);
    }

    /**
     * 初始化Data
     */
    private void initPlayer() {
        // The handler must exist before binding, because playback start posts progressUpdater to
        // it.
        handler = new Handler();
        Intent intent = new Intent(LocalMusicPlayActivity.this, RemoteMusicService.class);
        // BIND_AUTO_CREATE creates the service if needed; playback begins in onServiceConnected,
        // not here.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        registerPhoneListener();
        refreshSendState();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(pageName);
        MobclickAgent.onResume(this);
    }

    /**
     * 友盟统计
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(pageName);
        MobclickAgent.onPause(this);
        // Leaving the screen by any path other than the back key pauses playback: performClick
        // goes through onClick to togglePlayPause, which takes its pause branch because playing is
        // true.
        if (!exiting && playing) startLayout.performClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // releaseResources runs before the animators are ended; it sets handler and seekBar to
        // null, so no step after it may touch them.
        releaseResources();
        rotateAnimator.end();
        animatorSet.end();
    }

    private void releaseResources() {
        unbindService(serviceConnection);
        unregisterPhoneListener();
        if (listPopup != null) {
            listPopup.dismiss();
            listPopup = null;
        }
        // Pending progressUpdater posts must be removed before handler is nulled, because
        // progressUpdater reposts itself through handler and would fail on null.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        seekBar = null;
        listAdapter = null;
        System.gc();
    }

    /**
     * 注册电话监听
     */
    private void registerPhoneListener() {
        // Getting the service or calling listen can throw when the READ_PHONE_STATE permission is
        // missing; the listener is then never registered.
        try {
            telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            phoneListener = new PhoneCallListener(this);
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            Logger2.error("DK", "没有\"READ_PHONE_STATE\"权限");
        }
    }

    /**
     * 注销电话监听
     */
    private void unregisterPhoneListener() {
        try {
            if (telephonyManager != null) {
                // Passing 0 (LISTEN_NONE) stops all callbacks to the listener.
                if (phoneListener != null) telephonyManager.listen(phoneListener, 0);
            }
            phoneListener = null;
            telephonyManager = null;
        } catch (Exception e) {
            Logger2.error("DK", e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        exiting = true;
        super.onBackPressed();
    }

    @Override
    public void setupTopBar() {
        // On KitKat and later the status bar is made translucent and the layout makes room for it.
        // The spacer view gets the status bar height, and the top bar gets that height plus 44 dp,
        // so a 24 px status bar and a 3 px-per-dp screen give 24 + 132 = 156 px.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            if (window != null) {
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            View statusBarView = findViewById(R.id.tv_top_box);
            View topView = findViewById(R.id.ll_top);
            if (statusBarView != null && topView != null) {
                int statusHeight = CommonUtils.getStatusBarHeight(this);
                LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusHeight);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusHeight + CommonUtils.dpToPx(this, 44.0F));
                statusBarView.setLayoutParams(params0);
                topView.setLayoutParams(params);
                // A light-mode type above zero makes the status bar transparent; otherwise the
                // spacer under it is painted black.
                if (StatusBarUtil.getLightModeType(this) > 0)
                    StatusBarUtil.setStatusBarColor(this, R.color.transparent);
                else
                    statusBarView.setBackgroundColor(getResources().getColor(R.color.black));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:// 返回
                finish();
                break;
            case R.id.musiclist://播放列表
                togglePlayList();
                break;
            case R.id.pre:// 上一首
                playPrevious();
                break;
            case R.id.rl_start:// 开始、暂停
                togglePlayPause();
                break;
            case R.id.next:// 下一首
                playNext();
                break;
            case R.id.send:// 发送
                pushToDevice();
                break;
        }
    }

    /**
     * Sticky, so the most recently posted AvInfo is delivered even if it was posted before this
     * subscriber registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleMessage(AvInfo info) {
        if (info != null) {
            // Only items tagged "audio-item-" are taken; other media types are ignored and the
            // previous list stays.
            if (info.getMediaType().equals("audio-item-")) {
                avInfo = info;
                position = info.getPosition();
                playList = info.getAvDescriptionInfoList();
                listAdapter = new MusicPopAdapter(playList, this, position);
                listAdapter.notifyDataSetChanged();
                // position must be a valid index when playList is non-null, or get throws here.
                currentUri = playList == null ? null : playList.get(position).getUri();
                localSource = info.isLocal();
            }
        }
    }

    @Override
    public void pushToDevice() {        //发送到前一设备
        // Does nothing when no list has arrived yet; with a list but no connected player it asks
        // for a device instead.
        if (playList != null) {
            String uri = playList.get(position).getUri();
            String metaData = playList.get(position).getMetaData();
            MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
            if (player != null) {
                if (uri != null) {
                    // Source type: local items are LOCAL_SOURCE; non-local URIs containing
                    // ".aliyuncs.com" are OSS_SOURCE; every other non-local URI is DMS_SOURCE.
                    FromType fromType = localSource ? FromType.LOCAL_SOURCE : FromType.DMS_SOURCE;
                    if (!localSource && uri.contains(".aliyuncs.com")) {// OSS 来源的歌曲
                        fromType = FromType.OSS_SOURCE;
                    }
                    // May be null (DMS source or an unresolvable file); the null then travels in
                    // pushParams and recordPushResult skips saving it.
                    PushHistoryBean pushHistoryBean = createPushHistory(uri, fromType, player.getPlayerType(), MediaType.AUDIO, player.getDeviceAddress());
                    PushParams pushParams = new PushParams();
                    pushParams.putParam("pushInfo", pushHistoryBean);
                    StatisticsHelper.onEvent(this, "big_send", null);
                    switch (player.getPlayerType()) {
                        case "dlna_player":
                            if (localSource) {
                                uri = "http://" + MediaServerManager.getInstance().serverAddress + "/" + uri;
                            }
                            player.playMedia(uri, metaData, new AvInfo("audio-item-"), pushParams, new NoOpTransferCallback() {
                                @Override
                                public void onSuccess(PushParams params, ActionInvocation invocation, String data) {
                                    super.onSuccess(params, invocation, data);
                                    recordPushResult(params, invocation, data);
                                }
                            });
                            // After a DLNA push the preview overlay is shown and local playback is
                            // paused so only the renderer plays.
                            showPreview(player.getDeviceName(), resolveSource(uri, fromType));
                            rotateAnimator.end();
                            pausePlayback();
                            break;
                        case "remote_player":
                            if (localSource) {
                                // Only local items whose URI maps to a file path can be sent; an
                                // unmapped URI sends nothing and shows nothing.
                                String path = MediaServerManager.getInstance().getAudioPathMap().get(uri);
                                if (path != null) {
                                    String sid = StringMapCache.getInstance().get(path);
                                    // A cached id for this path means the file was uploaded
                                    // before, so only the id is sent. Progress for the URI is
                                    // marked 100, a DeviceInfoEvent reports completion, and the
                                    // method returns without uploading.
                                    if (!TextUtils.isEmpty(sid)) {//秒传
                                        ((RemoteMediaPlayer) player).sendMedia(sid, new AvInfo("audio-item-"), pushParams, null);
                                        IntCache.getInstance().put(uri, 100);
                                        EventBus.getDefault().post(new EventMessage.DeviceInfoEvent(100, uri, player.getDeviceAddress()));
                                        return;
                                    }
                                    int currentProgress = IntCache.getInstance().get(uri);
                                    // Progress from 0 to 99 means an upload of this URI is already
                                    // running, so a second press does not start a duplicate.
                                    if (currentProgress >= 0 && currentProgress < 100) {//文件正在发送
                                        return;
                                    }
                                    // Progress is reset to 0 before the upload, which also makes
                                    // repeated presses hit the in-progress check above.
                                    IntCache.getInstance().put(uri, 0);
                                    player.playMedia(uri, metaData, new AvInfo("audio-item-"), pushParams, new NoOpTransferCallback() {
                                        @Override
                                        public void onSuccess(PushParams params, ActionInvocation invocation, String data) {
                                            super.onSuccess(params, invocation, data);
                                            recordPushResult(params, invocation, data);
                                        }
                                    });
                                }
                            } else {
                                // Non-local content cannot be sent to a remote player; the user
                                // only gets a toast.
                                ToastDialogs.showCustomToast(getApplicationContext(), "啊呜~，还不支持发送其他设备的内容到远程设备哦~~", 1);
                            }
                            break;
                    }
                }
            } else {
                selectDevice();
            }
        }
    }

    private void recordPushResult(PushParams params, ActionInvocation invocation, String data) {
        // The bean is the one pushToDevice stored under "pushInfo"; non-empty data from the player
        // replaces its thumbnail path before it is saved.
        if (params != null && params.getParam("pushInfo") != null) {
            PushHistoryBean pushHistoryBean1 = (PushHistoryBean) params.getParam("pushInfo");
            if (!TextUtils.isEmpty(data)) {
                pushHistoryBean1.setThumbnailPath(data);
            }
            PushHistoryModelImpl historyModel = new PushHistoryModelImpl();
            historyModel.saveHistory(pushHistoryBean1);
        }
    }

    /**
     * 方法描述：获取投屏记录
     */
    private PushHistoryBean createPushHistory(String fileUri, FromType fromType, String pushType, MediaType
            mediaType, String toDeviceId) {
        // Returns null, so nothing is recorded, for DMS sources, a local URI with no mapped path,
        // a missing file, an empty file name, or any exception. Exceptions include a null user
        // from UserManager or a null pushType.
        PushHistoryBean pushHistoryBean = null;
        try {
            String filePath = "";// 本地文件路径
            String thumbnailPath = "";
            String fileName = "";
            long fileSize = 0;
            // Local files record their path, size in bytes and name without suffix, and leave the
            // thumbnail empty.
            if (fromType == FromType.LOCAL_SOURCE) {//类型为本地文件、获取文件路径、文件大小、文件名
                filePath = MediaServerManager.getInstance().getAudioPathMap().get(fileUri);
                if (TextUtils.isEmpty(filePath)) return null;
                File file = new File(filePath);
                if (!file.exists()) return null;
                fileSize = file.length();
                fileName = FileUtil.getFileNameNoSuffix(filePath);
                if (TextUtils.isEmpty(fileName)) return null;
            } else if (fromType == FromType.DMS_SOURCE) {// DMS 来源不记录
                return null;
            } else {//获取网路路径名作为文件名
                // For network sources the URI itself serves as the thumbnail path, and the name
                // comes from its last segment without suffix.
                thumbnailPath = fileUri;
                fileName = FileUtil.getFileNameNoSuffix(fileUri);
                if (TextUtils.isEmpty(fileName)) return null;
            }
            pushHistoryBean = new PushHistoryBean();
            String userId = UserManager.getInstance().getUser().uid;
            pushHistoryBean.setUserId(userId != null ? userId : "");
            pushHistoryBean.setFileName(fileName);
            pushHistoryBean.setFilePath(filePath);
            pushHistoryBean.setThumbnailPath(thumbnailPath);
            pushHistoryBean.setFileSize(fileSize);
            pushHistoryBean.setPushTime(System.currentTimeMillis());
            pushHistoryBean.setMediaType(mediaType);
            pushHistoryBean.setFromType(fromType);
            // Only the "dlna_player" type maps to LOCAL_DLNA; any other player type is recorded as
            // REMOTE_IM.
            pushHistoryBean.setPushType(pushType.equals("dlna_player") ? PushHistoryBean.PushType.LOCAL_DLNA : PushHistoryBean.PushType.REMOTE_IM);
            pushHistoryBean.setFromDeviceId("");
            pushHistoryBean.setToDeviceId("");
        } catch (Exception e) {
            e.printStackTrace();
            pushHistoryBean = null;
        }
        return pushHistoryBean;
    }

    private void playNext() {
        if (playList != null) {
            position = position + 1;
            // Wraps to the start: with 5 items, position 4 becomes 5 and then 0.
            if (position >= playList.size()) position = 0;
            playCurrent();
        }
    }

    private void playPrevious() {
        if (playList != null) {
            position = position - 1;
            // Wraps to the end: with 5 items, position 0 becomes -1 and then 4.
            if (position < 0) position = playList.size() - 1;
            playCurrent();
        }
    }

    // 暂停、播放
    // 播放器状态：0、3 需重新加载，1 可开始播放，2 正在播放
    private void togglePlayPause() {
        // With no binder this takes the pause branch, where pausePlayback does nothing, so the
        // button cannot start playback before the service connects.
        if (playing || binder == null) {
            rotateAnimator.end();
            pausePlayback();
        } else {
            // The two state checks are separate on purpose: if the reload leaves the player in
            // state 1, the second check starts playback in the same call.
            if (binder.getState() == 0 || binder.getState() == 3) {
                playCurrent();
            }
            if (binder.getState() == 1) {
                if (!rotateAnimator.isStarted()) {
                    rotateAnimator.start();
                }
                binder.start();
                // progressUpdater reposts itself every 1000 ms, so one post keeps the seek bar
                // moving until removeCallbacks stops it.
                handler.postDelayed(progressUpdater, 1000);
                showStopButton();
            }
        }
    }

    // 暂停播放
    private void pausePlayback() {
        // Only acts in state 2; in any other state the buttons and the playing flag are left
        // unchanged.
        if (binder != null && binder.getState() == 2) {
            showPlayButton();
            binder.pause();
            handler.removeCallbacks(progressUpdater);
        }
    }

    /**
     * 方法描述：切换播放当前
     */
    private void playCurrent() {
        // Restarting the pulse marks the new track as loading, and the rotation stops until the
        // NextEvent handler reports the track ready.
        if (!animatorSet.isStarted()) {
            animatorSet.start();
            rotateAnimator.end();
        }
        try {
            // Time label and seek bar are reset before the new track is requested, so the old
            // position does not show during loading.
            currentTimeText.setText(ModelUtil.toTimeString(0));
            seekBar.setProgress(0);
            musicNameText.setText(playList.get(position).getName());
            currentUri = playList.get(position).getUri();
            refreshSendState();
            if (binder != null) {
                // Local URIs are media-server keys, so they are turned into file paths; other URIs
                // are played as given.
                if (localSource) {
                    binder.play(this, resolveUri(currentUri));
                } else {
                    binder.play(this, currentUri);
                }
            }
            // The stop button is shown, and playing set true, even when binder is null and nothing
            // was requested.
            showStopButton();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.NextEvent event) {
        // Swaps the loading pulse for rotation and sizes the seek bar in milliseconds with a label
        // in seconds. For example, a duration of 215000 gives max 215000 and the label for 215
        // seconds.
        animatorSet.end();
        rotateAnimator.start();
        seekBar.setMax(binder.getDuration());
        maxTimeText.setText(ModelUtil.toTimeString(binder.getDuration() / 1000));
        handler.postDelayed(progressUpdater, 1000);
    }

    /**
     * 方法描述：解析URI对应的本地路径
     */
    public String resolveUri(String key) {
        // Falls back to the key itself when it has no mapped path.
        String url = MediaServerManager.getInstance().getAudioPathMap().get(key);
        return url == null ? key : url;
    }

    private void showPlayList() {
        if (listPopup == null) {
            createPlayListPopup();
        }
        // The selection is refreshed on every show, so the highlighted row follows position even
        // if the popup was built earlier.
        refreshPlayList();
        listPopup.showAtLocation(playListButton, Gravity.BOTTOM, 0, 0);
    }

    // 显示播放列表
    private void togglePlayList() {
        // Acts as a toggle: a visible popup is dismissed, otherwise it is created if needed and
        // shown.
        if (listPopup != null) {
            if (listPopup.isShowing()) {
                listPopup.dismiss();
            } else {
                showPlayList();
            }
        } else {
            showPlayList();
        }
    }

    private void refreshPlayList() {
        if (listAdapter != null) {
            listAdapter.setSelectedIndex(position);
            listAdapter.notifyDataSetChanged();
        }
    }

    private void createPlayListPopup() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.musiclist, null);
        ListView listView = (ListView) contentView.findViewById(R.id.listView);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // Tapping a row makes it the current track, closes the popup and plays it at once.
                position = index;
                refreshPlayList();
                listPopup.dismiss();
                playCurrent();
            }
        });
        // Scrolls the list so the current item is at the top when the popup first opens.
        listView.setSelectionFromTop(position, 0);
        listPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                CommonUtils.getScreenHeight(getApplicationContext()) / 2);
        listPopup.setAnimationStyle(R.style.ControllerWindowShow);
        listPopup.setFocusable(true);
        // A focusable popup with a background drawable lets the back key and outside touches
        // dismiss it.
        listPopup.setBackgroundDrawable(new BitmapDrawable());
    }

    @Override
    public void onPlayFinished() {
        // Auto-advance uses playNext, so after the last item the list starts again from the first.
        if (!exiting) {
            rotateAnimator.end();
            playNext();
            refreshPlayList();
        }
    }

    private void showPlayButton() {
        playing = false;
        // Visibility is only switched when the play button is hidden, which makes repeated calls
        // harmless.
        if (playButton.getVisibility() == View.GONE) {
            playButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
        }
    }

    private void showStopButton() {
        playing = true;
        if (playButton.getVisibility() == View.VISIBLE) {
            playButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
        }
    }

    public void showPreview(String deviceName, String fileName) {
        // The controller is created once and reused; show runs only when it is not already
        // showing.
        if (previewController == null) {
            previewController = new PreviewModeController(this);
        }
        if (!previewController.isShowing()) {
            previewController.show();
        }
    }

    /**
     * Static with a WeakReference so the listener held by TelephonyManager does not keep a
     * destroyed activity alive; callbacks after collection do nothing.
     */
    private static class PhoneCallListener extends PhoneStateListener {

        private WeakReference<LocalMusicPlayActivity> activityRef;

        /**
         * Records that ringing paused playback, so that only playback paused by a call is resumed.
         */
        boolean resumeAfterCall = false;

        public PhoneCallListener(LocalMusicPlayActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            LocalMusicPlayActivity activity = activityRef.get();
            if (activity != null) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:// 无任何状态时
                        // On return to idle, playback resumes only if ringing paused it and the
                        // player is still in state 1; togglePlayPause then takes its start branch
                        // because pausePlayback left playing false.
                        if (activity.binder != null && activity.binder.getState() == 1 && resumeAfterCall) {
                            activity.togglePlayPause();
                            resumeAfterCall = false;
                        }
                        break;

                    case TelephonyManager.CALL_STATE_RINGING:// 来电响铃时
                        // Ringing pauses only active playback (state 2); a track that was already
                        // paused stays paused after the call.
                        if (activity.binder != null && activity.binder.getState() == 2) {
                            activity.pausePlayback();
                            resumeAfterCall = true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (RemoteMusicService.PlayerBinder) service;
            // Plays the current item as soon as the service is available; this is the first
            // playback of the screen.
            playCurrent();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }
    };

    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Positions are in milliseconds, so the label gets seconds; for example, 61000 ms
            // shows the time for 61 seconds.
            if (binder != null) {
                seekBar.setProgress(binder.getCurrentPosition());
                currentTimeText.setText(ModelUtil.toTimeString(binder.getCurrentPosition() / 1000));
            }
            // Reposts even when binder is null, so polling continues until removeCallbacks or
            // releaseResources stops it.
            handler.postDelayed(progressUpdater, 1000);
        }
    };

    class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only when the player is ready (1) or playing (2);
            // programmatic setProgress calls from progressUpdater are ignored.
            if (fromUser && (binder != null && binder.getState() == 1 || binder != null
                    && binder.getState() == 2)) {
                binder.seekTo(progress);
                currentTimeText.setText(ModelUtil.toTimeString(progress / 1000));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Pauses during the drag so progressUpdater stops moving the thumb under the finger.
            if (binder != null) pausePlayback();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Takes the start branch of togglePlayPause whenever playing is false, so releasing
            // the thumb resumes playback, even if it was paused before the drag.
            if (binder != null) togglePlayPause();
        }
    }

    /**
     * Gives the display name for the preview: the mapped file name for local items, the list item
     * name for DMS, and the URI's last segment otherwise. The local branch looks up the list
     * item's own URI, because the uri passed in may already carry the media-server prefix.
     */
    private String resolveSource(String uri, FromType fromType) {
        String name = "";
        if (fromType == FromType.LOCAL_SOURCE) {
            String key = playList.get(position).getUri();
            String filePath = MediaServerManager.getInstance().getAudioPathMap().get(key);
            name = FileUtil.getFileNameNoSuffix(filePath);
        } else if (fromType == FromType.DMS_SOURCE) {
            name = playList.get(position).getName();
        } else {
            name = FileUtil.getFileNameNoSuffix(uri);
        }
        return name;
    }

}
