/*
 * Plays a video, described by a message passed in the intent, full-screen, driven by D-pad keys
 * and by EventBus commands, and mirrors its state to a UPnP renderer and, when feedback is
 * requested, to the message author. loadIntent reads the message and registers track details with
 * the renderer. getPlayUrl picks a cached local file or the remote address, and startPlayback
 * hands that address to the video view. Once the player is prepared, a Timer posts a
 * PlaybackPositionEvent every second, and the main thread turns each one into seek-bar updates and
 * position reports. The fields duration, currentPosition, seekTarget and seekCount are shared by
 * key handling, the timer and remote events, and resetPlayback zeroes them before each new item.
 */
package com.talletia.ifun.tv;

import com.talletia.util.CommonUtils;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.mobileim.conversation.YWMessage;
import com.baidu.cloud.media.player.IMediaPlayer;
import com.baidu.cloud.videoplayer.widget.BDCloudVideoView;
import com.beldevia.pocketbox.upnp.MediaRenderer;
import com.beldevia.pocketbox.upnp.statemachine.PBNoMediaPresent;
import com.beldevia.pocketbox.upnp.statemachine.PBPaused;
import com.beldevia.pocketbox.upnp.statemachine.PBPlaying;
import com.beldevia.pocketbox.upnp.statemachine.PBStopped;
import com.beldevia.pocketbox.upnp.statemachine.PBTransitionHelpers;
import com.umeng.analytics.MobclickAgent;
import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.util.Log2File;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.base.utils.ToastUtils;
import com.talletia.ifun.base.utils.statistics.StatisticsHelper;
import com.talletia.ifun.bus.event.HistoryEvent;
import com.talletia.ifun.bus.event.MediaInfoQueryEvent;
import com.talletia.ifun.bus.event.MediaTypeEvent;
import com.talletia.ifun.bus.event.PauseEvent;
import com.talletia.ifun.bus.event.PlayEvent;
import com.talletia.ifun.bus.event.PlayRequestEvent;
import com.talletia.ifun.bus.event.PlaybackPositionEvent;
import com.talletia.ifun.bus.event.PositionQueryEvent;
import com.talletia.ifun.bus.event.RemoteCommandEvent;
import com.talletia.ifun.bus.event.SeekEvent;
import com.talletia.ifun.bus.event.SetVolumeEvent;
import com.talletia.ifun.bus.event.StopEvent;
import com.talletia.ifun.bus.event.VolumeDownEvent;
import com.talletia.ifun.bus.event.VolumeQueryEvent;
import com.talletia.ifun.bus.event.VolumeUpEvent;
import com.talletia.ifun.im.MessageCache;
import com.talletia.ifun.im.ImMessageHelper;
import com.talletia.ifun.im.MediaDownloader;
import com.talletia.ifun.im.ThreadManager;
import com.talletia.ifun.im.ToastDialogs;

import java.io.File;
import java.io.IOException;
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

public class VideoPlayActivity extends BaseMediaPlayActivity {

    private BDCloudVideoView videoView;
    private ImageView pauseIcon;
    private TextView positionText;
    private TextView durationText;
    private TextView titleText;
    private SeekBar seekBar;
    /**
     * Length of the current video in milliseconds, as used for the seek bar maximum. It is 0 until
     * updateDuration runs, and is set back to 0 on completion, on stop and on reset.
     */
    private int duration;
    /**
     * Position in milliseconds that the user is stepping towards with left/right keys. It is only
     * applied to the player on key release.
     */
    private int seekTarget;
    /**
     * Number of seek steps in the current left/right run. It is 0 when no run is in progress,
     * which tells the next step to start from the player's real position.
     */
    private int seekCount;
    private RelativeLayout positionLayout;
    /**
     * Set in onDestroy and cleared by loadIntent and resetPlayback. startPlayback skips playback
     * while it is set, and PlayRequestEvent replies report STOPPED.
     */
    private boolean isDestroyed;
    /**
     * Timer and positionTask are created together in startTimer and nulled together in
     * cancelTimer. A non-null timer means position polling is running.
     */
    private Timer timer;
    private TimerTask positionTask;
    private YWMessage message;
    /**
     * Last position in milliseconds read by PositionUpdateTask or set by a remote seek.
     * updateDuration seeks back to it when it is above 0, which restores the spot after a pause.
     */
    private int currentPosition;
    private String senderId;
    /**
     * When true, transport state changes and each second's position are sent back to the message
     * author over IM.
     */
    private boolean needFeedback;
    private LinearLayout playViewLayout;
    private RecyclerView playlistView;
    private boolean isTribe;
    private LinearLayout menuLayout;
    private TextView decodeAutoText;
    private TextView decodeSoftwareText;
    private TextView scaleAutoText;
    private TextView scale43Text;
    // 1 -- 软,0 -- 硬
    private int decodeMode = 1;

    /**
     * The order matters. initViews must run before loadIntent, which writes to titleText and
     * passes videoView to startSync. Registration with EventBus comes last, because sticky events
     * are delivered on registration and their handlers read message.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mediaDir = CommonUtils.getCacheFolder(this, "video");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // 全屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.tv_videoplay);
        initViews();
        loadIntent();
        startPlayback();
        EventBus.getDefault().register(this);
    }

    public void initViews() {
        videoView = (BDCloudVideoView) findViewById(R.id.surface_view);
        videoView.setKeepScreenOn(true);

        videoView.showCacheInfo(true);
        // Mode 1 is also what the scale-auto option sets, and the 4:3 option uses 2, so playback
        // starts in the auto mode.
        videoView.setVideoScalingMode(1);
        videoView.setDecodeMode(decodeMode);

        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                onPlaybackCompleted();
            }
        });

        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                onVideoPrepared();
            }
        });


        // Info codes in the first group of cases show a generic playback-error toast and are
        // logged. Code 700 shows a hint to switch decoding from the menu. 703 and 10001 are only
        // logged, and any other code is ignored.
        videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                switch (what) {
                    case -1010:
                    case -1007:
                    case -1004:
                    case -110:
                    case 1:
                    case 100:
                    case 200:
                        ToastDialogs.showCustomToast(getApplicationContext(), "媒体播放错误 ", Toast.LENGTH_LONG);
                        Logger2.debug("dev", "tv video error " + what + " " + extra);
                        break;
                    case 700:
                        ToastDialogs.showWhiteToast(getApplicationContext(), "卡顿？按菜单切换到硬解试试");
                        Logger2.debug("dev", "video lagging");
                        break;
                    case 703:
                        Logger2.debug("dev", "video net width " + extra);
                        break;
                    case 10001:
                        Logger2.debug("dev", "rotation changed " + what + " " + extra);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // The toast is chosen by the extra code. -110, 0 and -1094995529 each get their own
        // message, the two codes in the middle share one, and any other value gets a generic retry
        // message. Every error is written to the log file and recorded as an exception, with the
        // title and the URL that was playing.
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Logger2.debug("dev", "video play error " + what + " " + extra);
                switch (extra) {
                    case -110:
                        ToastDialogs.showWhiteToast(VideoPlayActivity.this, "连接超时，请重新推送！");
                        break;
                    case -87554520:
                    case -858797304:
                        ToastDialogs.showWhiteToast(VideoPlayActivity.this, "找不到对应视频，请重新推送！");
                        break;
                    case 0:
                        ToastDialogs.showWhiteToast(VideoPlayActivity.this, "发送方已退出或文件格式不支持，请重新推送！");
                        break;
                    case -1094995529:
                        ToastDialogs.showWhiteToast(VideoPlayActivity.this, "该文件已经损坏，试试别的吧~~~");
                        break;
                    default:
                        ToastDialogs.showWhiteToast(VideoPlayActivity.this, "播放遇到了问题，请重新再试！");
                        break;

                }
                Log2File.log("AppLog", "远程视频播放错误:" + what + ", " + extra);
                StatisticsHelper.recordException(App.getInstance(), new Throwable("远程视频播放错误:" + what + ", " + extra + ",标题="
                        + (titleText == null ? "null" : titleText.getText())
                        + ",url=" + (videoView == null ? "null" : videoView.getCurrentPlayingUrl())));
                // After the reset, onPlaybackCompleted reports PAUSED_PLAYBACK and the call below
                // then reports STOPPED, so the renderer and the sender end up seeing STOPPED.
                if (mp != null) {
                    mp.reset();
                }
                onPlaybackCompleted();
                updateTransportState(TransportState.STOPPED);
                return false;
            }
        });

        pauseIcon = (ImageView) findViewById(R.id.remote_pause);
        positionText = (TextView) findViewById(R.id.position);
        durationText = (TextView) findViewById(R.id.duration);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        positionLayout = (RelativeLayout) findViewById(R.id.position_layout);
        titleText = (TextView) findViewById(R.id.title);
        // The bar only shows progress. The user seeks with the D-pad through seekTarget, not by
        // dragging.
        seekBar.setEnabled(false);
        seekBar.setAlpha(1.0f);

        playViewLayout = (LinearLayout) findViewById(R.id.playview);
        playlistView = (RecyclerView) findViewById(R.id.playlist);
        menuLayout = (LinearLayout) findViewById(R.id.menu_option);
        decodeAutoText = (TextView) findViewById(R.id.decode_auto);
        decodeSoftwareText = (TextView) findViewById(R.id.decode_software);
        scaleAutoText = (TextView) findViewById(R.id.scale_auto);
        scale43Text = (TextView) findViewById(R.id.scale_43);

        // Pressing right from the software-decode option moves focus into the scaling group.
        decodeSoftwareText.setNextFocusRightId(R.id.scale_auto);

        // The two decode options call setDecodeMode with 0 or 1 and record which one was chosen.
        // setDecodeMode ignores a click on the mode that is already active.
        decodeAutoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDecodeMode(0);
                Map<String, String> map = new HashMap<String, String>();
                map.put("mode", "auto");
                StatisticsHelper.onEventWithMap(App.getInstance(), "decodeSwitch", CommonUtils.getUserId(), map);
            }
        });
        decodeSoftwareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDecodeMode(1);
                Map<String, String> map = new HashMap<String, String>();
                map.put("mode", "software");
                StatisticsHelper.onEventWithMap(App.getInstance(), "decodeSwitch", CommonUtils.getUserId(), map);
            }
        });
        scaleAutoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.setVideoScalingMode(1);
            }
        });
        scale43Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.setVideoScalingMode(2);
            }
        });
    }

    /**
     * Switching mode restarts the stream so the new decoder takes effect. The position is read
     * before reloadVideo stops playback and is applied afterwards as the start point. For example,
     * switching at 95000 ms reloads the same URL and resumes near 95 s instead of at 0.
     */
    private void setDecodeMode(int mode) {
        if (mode != decodeMode) {
            decodeMode = mode;
            videoView.setDecodeMode(decodeMode);
            int pos = videoView.getCurrentPosition();
            reloadVideo();
            videoView.setInitPlayPosition(pos);
        }
    }

    /**
     * Restarts the URL the view is already playing. It does nothing when nothing has been loaded
     * yet.
     */
    private void reloadVideo() {
        if (videoView.getCurrentPlayingUrl() != null) {
            videoView.stopPlayback();
            videoView.setVideoPath(videoView.getCurrentPlayingUrl());
            videoView.start();
        }
    }

    /**
     * Reads the message, the sender id, the group flag and the feedback flag from the current
     * intent, then zeroes the playback counters. It also publishes the item to the renderer, so
     * UPnP controllers see its title and address.
     */
    public void loadIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            message = (YWMessage) intent.getSerializableExtra("message");
            senderId = intent.getStringExtra("senderid");
            isTribe = intent.getBooleanExtra("istribe", false);
            needFeedback = intent.getBooleanExtra("needfeedback", false);
            titleText.setText(message.getMessageBody().getSummary());
        }
        isDestroyed = false;
        seekCount = 0;
        seekTarget = 0;
        duration = 0;
        currentPosition = 0;

        // startSync is given the view before any playback starts.
        startSync(videoView);
        try {
            // DIDL-Lite item metadata. Only the title varies, and it is inserted as-is from the
            // message summary.
            String metaData = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"
                    + "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">"
                    + "<item id=\"video-item-0\" parentID=\"1\" restricted=\"1\">"
                    + "<upnp:storageMedium>"
                    + "UNKNOWN"
                    + "</upnp:storageMedium>"
                    + "<upnp:writeStatus>"
                    + "NOT_WRITABLE"
                    + "</upnp:writeStatus>"
                    + "<dc:title>"
                    + message.getMessageBody().getSummary()
                    + "</dc:title>"
                    + "<upnp:class>"
                    + "object.item.videoItem"
                    + "</upnp:class>"
                    + "<res protocolInfo=\"http-get:*:video/mp4:*\" size=\"0\" duration=\"00:00:00\" >video-item-0.mp4</res>"
                    + "</item>" + "</DIDL-Lite>";
            // The renderer is first put in the no-media state and then given the new track, so a
            // track change always goes through that state.
            MediaRenderer.getInstance()
                    .getAVTransportService()
                    .transferStateMachine(MediaRenderer.getPlayerInstanceId(),
                            PBNoMediaPresent.class);
            String url = getPlayUrl(message);
            // Only "http:" and "https:" are parsed as a URI. Everything else is wrapped as a file
            // path. A null URL throws here and is swallowed by the catch below.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                PBTransitionHelpers.setTrackDetails(MediaRenderer.getInstance()
                        .getAVTransport(), URI.create(url), metaData);
            } else {
                PBTransitionHelpers.setTrackDetails(MediaRenderer.getInstance()
                        .getAVTransport(), new File(url).toURI(), metaData);
            }

        } catch (Exception ee) {
            ee.printStackTrace();
        }

    }

    /**
     * Resolves what to play. It returns null when there is no message or content. For "online"
     * content it strips the first seven characters: the six letters and the one character after
     * them. Otherwise it prefers a cached local file. Failing that, it strips a six-character
     * "video" prefix and queues a download.
     */
    public String getPlayUrl(YWMessage msg) {
        if (msg == null) {
            return null;
        }
        String url = msg.getMessageBody().getContent();
        if (url == null) {
            return null;
        }
        if (url.startsWith("online")) {
            return url.substring(7);
        }
        String summary = msg.getMessageBody().getSummary();
        // The summary is used as the cache file name. The local path is only used when
        // hasMediaFile accepts it and the resolved path stays inside mediaDir.
        if (hasMediaFile(summary) && isInBaseFolder(summary)) {
            return resolveMediaPath(summary);
        }
        if (url.startsWith("video")) {
            url = url.substring(6);
        }
        // Each call that reaches this line queues a new MediaDownloader on the shared pool. The
        // remote URL is returned at once, so playback streams while the download runs.
        ThreadManager.getPool().execute(new MediaDownloader(msg, false, senderId));
        return url;
    }

    @Override
    public String resolveMediaPath(String fileName) {
        return mediaDir + fileName;
    }

    /**
     * Canonicalising both paths resolves "..", "." and symlinks before comparing. A summary such
     * as "../other/x.mp4" therefore resolves outside the base and is rejected. If canonicalisation
     * fails, the answer is false.
     */
    private boolean isInBaseFolder(String fileName) {
        try {
            String base = new File(mediaDir).getCanonicalPath();
            String target = new File(resolveMediaPath(fileName)).getCanonicalPath();
            // The separator is appended so that a sibling folder sharing the prefix does not pass.
            // For example, with base "/c/video", the target "/c/video2/a.mp4" fails because it
            // does not start with "/c/video/".
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Loads the resolved URL into the view. Any previous stream is stopped first. PLAYING is
     * reported and the play-duration statistic is started at once, before the player is prepared.
     */
    private void startPlayback() {
        String url = getPlayUrl(message);
        titleText.setText(message.getMessageBody().getSummary());

        // Nothing is played when the view has been released, no URL was resolved, or the activity
        // is destroyed. The title is still updated in that case.
        if (videoView != null && url != null && !isDestroyed) {
            try {
                videoView.stopPlayback();
                videoView.setVideoPath(url);
                videoView.start();
                updateTransportState(TransportState.PLAYING);
                StatisticsHelper.onEventStart(this, "videoPlayDuration", "remote");
            } catch (Exception e) {
                // A failure to set up the stream reports STOPPED to the renderer and is logged
                // three ways, but is not shown to the user.
                updateTransportState(TransportState.STOPPED);
                e.printStackTrace();
                Logger2.debug("dev video", "play error " + e.getMessage());
                Log2File.log("AppLog", url + " 视频播放错误:" + e.getMessage());
                StatisticsHelper.recordException(App.getInstance(), e);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("tv视频播放");
        MobclickAgent.onResume(this);

    }

    /**
     * Leaving the foreground pauses playback. onResume does not restart it, so the user or a
     * remote command must resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("tv视频播放");
        MobclickAgent.onPause(this);
        pausePlayback();
    }

    /**
     * setIntent comes first so that loadIntent reads the new extras. resetPlayback then clears the
     * old item's state and starts the new one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        loadIntent();
        resetPlayback();
        Logger2.debug("VideoPlayActivity", "onNewIntent");

    }

    /**
     * Puts the screen and counters back to the start of an item and then calls startPlayback. The
     * timer is cancelled so that the next onVideoPrepared starts a fresh one. currentPosition is
     * zeroed so that updateDuration does not seek into the new video.
     */
    private void resetPlayback() {
        isDestroyed = false;
        seekCount = 0;
        seekTarget = 0;
        duration = 0;
        currentPosition = 0;
        pauseIcon.setVisibility(View.GONE);
        positionLayout.setVisibility(View.GONE);
        if (seekBar != null) {
            seekBar.setProgress(0);
            seekBar.setSecondaryProgress(0);
            positionText.setText("00:00:00");
            durationText.setText("00:00:00");
        }
        cancelTimer();
        startPlayback();
    }

    /**
     * Stopping the activity reports a pause to the renderer and calls stopSync, which is the
     * counterpart of the startSync call in loadIntent.
     */
    @Override
    public void onStop() {
        super.onStop();
        updateTransportState(TransportState.PAUSED_PLAYBACK);
        stopSync();
    }

    /**
     * isDestroyed is set first so that startPlayback and PlayRequestEvent treat the activity as
     * gone. The view is released and nulled, and the handlers that check videoView for null then
     * skip their work.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isDestroyed = true;

        videoView.stopPlayback();
        videoView.release();
        videoView = null;
        EventBus.getDefault().unregister(this);
        cancelTimer();
        updateTransportState(TransportState.STOPPED);
    }

    /**
     * Left and right move seekTarget by one step on every key-down, including auto-repeats while
     * held, and show the position overlay. The seek itself happens in onKeyUp.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                seekBackward();
                positionLayout.setVisibility(View.VISIBLE);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                seekForward();
                positionLayout.setVisibility(View.VISIBLE);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                positionLayout.setVisibility(View.VISIBLE);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles the actions that complete on release. For left and right, the accumulated seekTarget
     * is applied once. Centre and Enter toggle pause. Up and down open the playlist. Menu toggles
     * the option panel. Back closes an open panel before it finishes the activity.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;// 是否在onKeyUp中处理按键
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                seekToTarget();
                StatisticsHelper.onEvent(App.getInstance(), "controllerControl", "remoteVideoSeekTo");
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                seekToTarget();
                StatisticsHelper.onEvent(App.getInstance(), "controllerControl", "remoteVideoSeekTo");
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                togglePlayPause();
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // The playlist opens only for video messages, only when the video message cache is
                // not empty, and only when neither panel is already showing. Repeated presses
                // therefore do not stack panels.
                if (CommonUtils.getMessageType(message).equals("video")) {
                    if (!MessageCache.getInstance().getVideoMessages().isEmpty()) {
                        if (menuLayout.getVisibility() != View.VISIBLE
                                && playViewLayout.getVisibility() != View.VISIBLE) {
                            playViewLayout.setVisibility(View.VISIBLE);
                            new PlaylistPanel(
                                    this,
                                    playlistView,
                                    message, isTribe, senderId, "video");

                        }
                    }
                }
                StatisticsHelper.onEvent(App.getInstance(), "controllerControl", "remoteVideoUpDown");
                break;
            // Opening the menu closes the playlist and focuses the option that matches decodeMode,
            // so the current decoder is highlighted.
            case KeyEvent.KEYCODE_MENU:
                if (playViewLayout.getVisibility() == View.VISIBLE) {
                    playViewLayout.setVisibility(View.GONE);
                }
                if (menuLayout.getVisibility() != View.VISIBLE) {
                    menuLayout.setVisibility(View.VISIBLE);
                    if (decodeMode == 1) {
                        decodeSoftwareText.requestFocus();
                    } else {
                        decodeAutoText.requestFocus();
                    }
                } else {
                    menuLayout.setVisibility(View.GONE);
                }
                StatisticsHelper.onEvent(App.getInstance(), "controllerControl", "remoteVideoMenu");
                break;
            // When a panel is open, Back only closes it and returns true without passing the key
            // on. Otherwise the activity finishes.
            case KeyEvent.KEYCODE_BACK:
                if (playViewLayout.getVisibility() == View.VISIBLE) {
                    playViewLayout.setVisibility(View.GONE);
                    return handled;
                } else if (menuLayout.getVisibility() == View.VISIBLE) {
                    menuLayout.setVisibility(View.GONE);
                    return handled;
                }
                finish();
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                StatisticsHelper.onEvent(App.getInstance(), "controllerControl", "setVolume");
                break;
            default:
                break;

        }
        // All other paths return the result of the superclass.
        handled = super.onKeyUp(keyCode, event);
        return handled;
    }

    /**
     * Runs once the stream is ready. It attaches the buffering listener, hides the overlay, reads
     * the duration, which may seek to currentPosition, and starts position polling.
     */
    private void onVideoPrepared() {

        videoView.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer mp, int percent) {
                // Buffered percent is scaled to milliseconds. For example, with a duration of
                // 600000 ms, 25 % gives a secondary progress of 150000. While duration is 0, this
                // stays 0.
                seekBar.setSecondaryProgress(duration * percent / 100);

            }
        });

        pauseIcon.setVisibility(View.GONE);

        positionLayout.setVisibility(View.GONE);
        updateDuration();
        startTimer();
    }

    /**
     * Also called from the error listener. duration is zeroed, so a later PlayEvent sees duration
     * minus currentPosition below 500 and restarts the item from the beginning instead of
     * resuming.
     */
    private void onPlaybackCompleted() {
        duration = 0;
        seekBar.setProgress(duration);
        positionText.setText(ModelUtil.toTimeString(duration / 1000));
        pauseIcon.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        cancelTimer();
        positionLayout.setVisibility(View.VISIBLE);
        updateTransportState(TransportState.PAUSED_PLAYBACK);
    }

    /**
     * Resets the player and records the error. It does not change the screen or the transport
     * state.
     */
    public boolean onMediaError(IMediaPlayer mp, int what, int extra) {
        if (mp != null) {
            mp.reset();
        }
        Logger2.debug("dev video", "media error " + what + " " + extra);
        StatisticsHelper.recordException(App.getInstance(), new Throwable("video play media error " + what + " " + extra));
        return false;
    }

    /**
     * Nothing is toggled when the view is gone or in its error state, and a toast is shown
     * instead. A playing stream that cannot pause, or one that is not playing, goes to
     * resumePlayback.
     */
    private void togglePlayPause() {
        if (videoView != null && videoView.getCurrentPlayerState() != BDCloudVideoView.PlayerState.STATE_ERROR) {
            if (videoView.isPlaying() && videoView.canPause()) {
                pausePlayback();
                StatisticsHelper.onEvent(App.getInstance(), "controllerControl", "remoteVideoPause");
            } else {
                resumePlayback();
                StatisticsHelper.onEvent(App.getInstance(), "controllerControl", "remoteVideoPlay");
            }
        } else {
            ToastUtils.showNewToast(App.getInstance(), Toast.LENGTH_LONG, "播放器遇到了问题，请稍后再试。。。");
        }
    }

    /**
     * Applies the target from a left/right run. seekCount is cleared so the next run starts from
     * the real position. Polling, which was cancelled on the first step, is restarted, and the
     * overlay hides after 3 s.
     */
    private void seekToTarget() {
        videoView.seekTo(seekTarget);
        seekCount = 0;
        handler.postDelayed(hideOverlayTask, 3000);
        startTimer();
    }

    /**
     * Acts only while playing, so repeated pauses do not report the state twice or end the
     * duration statistic twice.
     */
    private void pausePlayback() {
        if (videoView.isPlaying()) {
            videoView.pause();
            pauseIcon.setVisibility(View.VISIBLE);
            positionLayout.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);
            cancelTimer();
            updateTransportState(TransportState.PAUSED_PLAYBACK);
            StatisticsHelper.onEventEnd(this, "videoPlayDuration", "remote");
        }
    }

    /**
     * updateDuration runs after start, so a position saved by polling or by a remote seek is
     * restored when it is above 0.
     */
    private void resumePlayback() {
        videoView.start();
        updateDuration();
        pauseIcon.setVisibility(View.GONE);
        positionLayout.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        startTimer();
        updateTransportState(TransportState.PLAYING);
        StatisticsHelper.onEventStart(this, "videoPlayDuration", "remote");
    }

    /**
     * The first step of a run takes the player's current position and stops polling, so timer
     * ticks cannot overwrite the preview on the bar.
     */
    private void seekBackward() {
        if (videoView != null) {
            if (seekCount == 0) {
                seekTarget = videoView.getCurrentPosition();
                cancelTimer();
            }
            // Each step is 1 % of the duration, and the result never goes below 0. For example,
            // with a duration of 600000 ms, a target of 3000 becomes -3000 and is clamped to 0.
            // When the duration is 0, the step is 0.
            seekTarget -= duration / 100;
            if (seekTarget < 0) {
                seekTarget = 0;
            }
            seekCount++;
            seekBar.setProgress(seekTarget);
            positionText.setText(ModelUtil.toTimeString(seekTarget / 1000));
        }
    }

    /**
     * Works like seekBackward, but adds the step and clamps at duration. For example, with a
     * duration of 600000, a target of 598000 plus 6000 is clamped to 600000.
     */
    private void seekForward() {
        if (videoView != null) {
            if (seekCount == 0) {
                seekTarget = videoView.getCurrentPosition();
                cancelTimer();
            }
            seekTarget += duration / 100;
            if (seekTarget > duration) {
                seekTarget = duration;
            }
            seekCount++;
            seekBar.setProgress(seekTarget);
            positionText.setText(ModelUtil.toTimeString(seekTarget / 1000));
        }
    }

    /**
     * Positions are in milliseconds, and toTimeString takes whole seconds.
     */
    private void updateProgress(int position) {
        seekBar.setProgress(position);
        positionText.setText(ModelUtil.toTimeString(position / 1000));
    }

    /**
     * Sets the seek-bar maximum and the duration label from the player. When currentPosition is
     * above 0, it also seeks there.
     */
    private void updateDuration() {
        if (videoView != null) {
            duration = videoView.getDuration();
            final String url = videoView.getCurrentPlayingUrl();
            // The player can report 0 before it knows the length. In that case the duration is
            // read from the file's metadata on a worker thread, and the retriever is released
            // whether or not this succeeds.
            if (duration == 0 && url != null) {
                ThreadManager.getPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        int fetched = 0;
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            if (url.startsWith("http")) {

                                retriever.setDataSource(url, new HashMap<String, String>());
                            } else {
                                retriever.setDataSource(url);
                            }
                            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            if (durationStr != null) {
                                fetched = Integer.parseInt(durationStr);
                            }
                        } catch (Exception e) {
                            Logger2.debug("dev", "setduration failed " + url);
                            e.printStackTrace();
                        } finally {
                            try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
                        }
                        final int result = fetched;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The fetched length is applied on the main thread only when it is
                                // positive and the view is still playing the same URL. A result
                                // that arrives after the item has changed is dropped.
                                if (videoView != null && result > 0 && url.equals(videoView.getCurrentPlayingUrl())) {
                                    duration = result;
                                    seekBar.setMax(duration);
                                    durationText.setText(ModelUtil.toTimeString(duration / 1000));
                                }
                            }
                        });
                    }
                });
            }
            // This runs immediately, with the player's value, which can be 0 until the metadata
            // result arrives.
            seekBar.setMax(duration);
            durationText.setText(ModelUtil.toTimeString(duration / 1000));
            if (currentPosition > 0) {
                videoView.seekTo(currentPosition);
            }
        }

    }

    /**
     * The null check prevents a second timer. Ticks start at once and repeat every 1000 ms.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            positionTask = new PositionUpdateTask();
            timer.schedule(positionTask, 0, 1000);
        }
    }

    /**
     * Created when the activity is constructed, so it posts to the main thread's looper.
     */
    private Handler handler = new Handler();
    /**
     * Hides the position overlay, the pause icon and the title. Each seek posts it again with a 3
     * s delay.
     */
    Runnable hideOverlayTask = new Runnable() {

        @Override
        public void run() {
            positionLayout.setVisibility(View.GONE);
            pauseIcon.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);
        }
    };

    /**
     * The check uses positionTask. Both fields are nulled so that startTimer can create a new
     * pair, and calling this twice is harmless.
     */
    public void cancelTimer() {
        if (positionTask != null) {
            positionTask.cancel();
            timer.cancel();
            timer.purge();
            positionTask = null;
            timer = null;
        }
    }

    /**
     * Runs on the Timer's own thread. It only reads the position and posts an event, and UI work
     * happens in the main-thread subscriber.
     */
    class PositionUpdateTask extends TimerTask {
        @Override
        public void run() {
            if (videoView != null) {
                try {
                    // If the read fails, currentPosition keeps its last value, and that value is
                    // still posted.
                    currentPosition = videoView.getCurrentPosition();
                } catch (Exception e) {
                }
            }
            EventBus.getDefault().post(new PlaybackPositionEvent(currentPosition));
        }
    }

    /**
     * Each tick updates the bar and label and, when feedback is on, sends the position to the
     * author.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(PlaybackPositionEvent event) {
        updateProgress(event.position);
        sendPositionInfo();
    }

    /**
     * Any media type other than the video type name closes this player. The comparison ignores
     * case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(MediaTypeEvent event) {
        if (!event.type.equalsIgnoreCase("视频")) {
            finish();
        }
    }

    /**
     * Replaces the current message with one chosen from history and restarts playback with it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(HistoryEvent event) {
        message = event.message;
        resetPlayback();
        Map<String, String> map = new HashMap<String, String>();
        map.put("type", "video");
        StatisticsHelper.onEventWithParams(App.getInstance(), "viewLocalHistory", CommonUtils.getUserId(), 1, map);
    }

    /**
     * A duration minus currentPosition below 500 ms means the item has ended or been stopped,
     * because duration is zeroed in those cases. Then it restarts. For example, with a duration of
     * 0 and a position of 42000, the result is -42000, so it resets. Otherwise it resumes only if
     * the item is paused.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(PlayEvent event) {
        if (duration - currentPosition < 500) {
            resetPlayback();
        } else if (!videoView.isPlaying()) {
            resumePlayback();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(PauseEvent event) {
        pausePlayback();
    }

    /**
     * Stops the stream and shows the stopped overlay. duration is zeroed so that a following
     * PlayEvent restarts the item. The transport state is not reported here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(StopEvent event) {
        pauseIcon.setVisibility(View.VISIBLE);
        positionLayout.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        if (seekBar != null) {
            seekBar.setProgress(0);
            seekBar.setSecondaryProgress(0);
            positionText.setText("00:00:00");
        }
        cancelTimer();
        duration = 0;
        videoView.stopPlayback();
    }

    /**
     * Returns the content without its prefix. "online" content loses seven characters and all
     * other content loses six, so the content must be at least that long.
     */
    private String getMediaPath() {
        String path = message.getMessageBody().getContent();
        if (path.startsWith("online")) {
            path = path.substring(7);
        } else {
            // 去掉文件前缀，只剩下文件名
            path = path.substring(6);
        }
        return path;
    }

    /**
     * The overlay is shown and then hidden 3 s later. Polling is left as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(SeekEvent event) {
        if (videoView != null) {
            videoView.seekTo(event.position);
            // Kept, so a resume (updateDuration) does not seek back to the position before the seek.
            currentPosition = event.position;
            pauseIcon.setVisibility(View.VISIBLE);
            positionLayout.setVisibility(View.VISIBLE);
            handler.postDelayed(hideOverlayTask, 3000);
        }

    }

    /**
     * Raises the music stream by 10 % of its maximum, truncated and capped at the maximum. For
     * example, with a maximum of 15 and a current value of 7, the new value is 8.5, truncated to
     * 8.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(VolumeUpEvent event) {
        AudioManager audioManager = (AudioManager) App.getInstance()
                .getSystemService(Context.AUDIO_SERVICE);
        UnsignedIntegerTwoBytes volume = new UnsignedIntegerTwoBytes(0);
        if (audioManager != null) {
            int currentVolume = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);// 获取当前值
            int maxVolume = audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC); // 获取最大值
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    Math.min(maxVolume, (int) (currentVolume + 0.1 * maxVolume)),
                    AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            audioManager.setMode(AudioManager.MODE_INVALID);
        }
    }

    /**
     * Lowers the music stream by 10 % of its maximum, truncated and floored at 0. For example,
     * with a maximum of 15 and a current value of 7, the new value is 5.5, truncated to 5, so a
     * step down can be larger than a step up.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(VolumeDownEvent event) {
        AudioManager audioManager = (AudioManager) App.getInstance()
                .getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int currentVolume = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);// 获取当前值
            int maxVolume = audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC); // 获取最大值
            audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    Math.max(0, (int) (currentVolume - 0.1 * maxVolume)),
                    AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            audioManager.setMode(AudioManager.MODE_INVALID);
        }
    }

    /**
     * event.volume is a percentage string, and a non-numeric value throws NumberFormatException.
     * For example, "50" with a maximum of 15 gives 750 / 100, which is 7.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(SetVolumeEvent event) {
        int volume = Integer.parseInt(event.volume);
        AudioManager audioManager = (AudioManager) App.getInstance()
                .getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int maxVolume = audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC); // 获取最大值
            audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    volume * maxVolume / 100,
                    AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            audioManager.setMode(AudioManager.MODE_INVALID);
        }
    }

    /**
     * Replies with the music volume as a percentage, using integer division. For example, 7 out of
     * 15 gives 46. If no audio service is available, the reply is 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(VolumeQueryEvent event) {
        AudioManager audioManager = (AudioManager) App.getInstance()
                .getSystemService(Context.AUDIO_SERVICE);
        UnsignedIntegerTwoBytes volume = new UnsignedIntegerTwoBytes(0);
        if (audioManager != null) {
            int currentVolume = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);// 获取当前值
            int maxVolume = audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC); // 获取最大值
            volume = new UnsignedIntegerTwoBytes(currentVolume * 100 / maxVolume);
        }
        ImMessageHelper.send(event.getUserId(), volume);
    }

    /**
     * Called on every timer tick. The position is sent only when feedback is on, and it goes to
     * the message author.
     */
    private void sendPositionInfo() {
        if (needFeedback) {
            String metaData = "<dc:title>"
                    + message.getMessageBody().getSummary()
                    + "</dc:title>"
                    + "<upnp:class>"
                    + "object.item.videoItem"
                    + "</upnp:class>"
                    + "<duration=" + duration + "\"/>";
            // Online items are labelled with a different item class. The title and duration fields
            // are the same as for video items.
            if (CommonUtils.getMessageType(message).equalsIgnoreCase("online")) {
                metaData = "<dc:title>"
                        + message.getMessageBody().getSummary()
                        + "</dc:title>"
                        + "<upnp:class>"
                        + "object.item.online"
                        + "</upnp:class>"
                        + "<duration=" + duration + "\"/>";
            }

            // Both relative and absolute time are given as currentPosition in seconds. The track
            // URI is the content without its prefix.
            PositionInfo positionInfo = new PositionInfo(1, ModelUtil.toTimeString(duration / 1000), metaData, getMediaPath(),
                    ModelUtil.toTimeString(currentPosition / 1000), ModelUtil.toTimeString(currentPosition / 1000), currentPosition / 1000, currentPosition / 1000);
            ImMessageHelper.send(message.getAuthorUserId(), positionInfo);
        }
    }

    /**
     * The author is notified first, when feedback is on. PLAYING and STOPPED map to their own
     * renderer state classes, and every other state maps to the paused state. Renderer failures
     * are ignored, so playback carries on without the renderer.
     */
    private void updateTransportState(TransportState state) {
        if (needFeedback) {
            ImMessageHelper.send(message.getAuthorUserId(), new TransportInfo(state));
        }
        try {
            Class ssm = PBPaused.class;
            if (state.compareTo(TransportState.PLAYING) == 0) {
                ssm = PBPlaying.class;
            } else if (state.compareTo(TransportState.STOPPED) == 0) {
                ssm = PBStopped.class;
            }
            MediaRenderer.getInstance().getAVTransportService().transferStateMachine(MediaRenderer.getPlayerInstanceId(), ssm);

            MediaRenderer.getInstance().getAVTransport().setTransportInfo(new TransportInfo(state));
        } catch (Exception e) {
        }
    }

    /**
     * Sticky, so a query posted before this activity registers is still answered at registration.
     * The reply goes to the user who asked, not to the author.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleMessage(PositionQueryEvent event) {
        String metaData = "<dc:title>"
                + message.getMessageBody().getSummary()
                + "</dc:title>"
                + "<upnp:class>"
                + "object.item.videoItem"
                + "</upnp:class>"
                + "<duration=" + duration + "\"/>";
        if (CommonUtils.getMessageType(message).equalsIgnoreCase("online")) {
            metaData = "<dc:title>"
                    + message.getMessageBody().getSummary()
                    + "</dc:title>"
                    + "<upnp:class>"
                    + "object.item.online"
                    + "</upnp:class>"
                    + "<duration=" + duration + "\"/>";
        }
        PositionInfo positionInfo = new PositionInfo(1, ModelUtil.toTimeString(duration / 1000), metaData, getMediaPath(),
                ModelUtil.toTimeString(currentPosition / 1000), ModelUtil.toTimeString(currentPosition / 1000), currentPosition / 1000, currentPosition / 1000);
        ImMessageHelper.send(event.getUserId(), positionInfo);
    }

    /**
     * Reports the current state to the user who asked. A destroyed activity reports STOPPED, a
     * playing view reports PLAYING, and anything else reports PAUSED_PLAYBACK.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleMessage(PlayRequestEvent event) {
        TransportState state = TransportState.PAUSED_PLAYBACK;
        if (isDestroyed) {
            state = TransportState.STOPPED;
        } else if (videoView != null && videoView.isPlaying()) {
            state = TransportState.PLAYING;
        }
        ImMessageHelper.send(event.getUserId(), new TransportInfo(state));
    }

    /**
     * Replies with the playing URL, a track count of 1 and the duration. The URL is read from the
     * view, so this handler needs the view to still exist.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleMessage(MediaInfoQueryEvent event) {
        String metaData = "<dc:title>"
                + message.getMessageBody().getSummary()
                + "</dc:title>"
                + "<upnp:class>"
                + "object.item.videoItem"
                + "</upnp:class>"
                + "<duration=" + duration + "\"/>";
        if (CommonUtils.getMessageType(message).equalsIgnoreCase("online")) {
            metaData = "<dc:title>"
                    + message.getMessageBody().getSummary()
                    + "</dc:title>"
                    + "<upnp:class>"
                    + "object.item.online"
                    + "</upnp:class>"
                    + "<duration=" + duration + "\"/>";
        }
        MediaInfo mediaInfo = new MediaInfo(videoView.getCurrentPlayingUrl(), metaData,
                new UnsignedIntegerFourBytes(1),
                ModelUtil.toTimeString(duration / 1000), StorageMedium.NOT_IMPLEMENTED);
        ImMessageHelper.send(event.getUserId(), mediaInfo);
    }

    /**
     * Remote commands are ignored once the view is released or the activity is finishing. The
     * command strings are matched exactly as written.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleMessage(RemoteCommandEvent event) {
        if (videoView != null && !isFinishing()) {
            if (event.command.equals("set_statr")) {
                if (!videoView.isPlaying()) {
                    resumePlayback();
                }
            } else if (event.command.equals("set_restart")) {
                resetPlayback();
            } else if (event.command.equals("set_stop")) {
                // Stopping only stops the view. The overlay, timer, counters and transport state
                // are not updated, unlike StopEvent.
                if (videoView.isPlaying()) {
                    videoView.stopPlayback();
                }
            } else if (event.command.equals("set_pause")) {
                if (videoView.isPlaying()) {
                    pausePlayback();
                }
            }
        }
    }
}
