/*
 * Plays a video pushed to this device as a DLNA renderer, full screen, and keeps the local player
 * in step with the renderer's AVTransport service. onCreate passes any VIEW intent's URI to the
 * playlist manager, wires the views and the video view's listeners, and then registers for bus
 * events that start, restart, pause, stop, seek or close playback. The local controls (pause
 * button, seek bar, D-pad keys and decode buttons) drive the video view and report play, pause or
 * stop to the transport service. One main-thread handler runs two shared runnables: one refreshes
 * the position every second, and one hides the controls after a delay. Incoming calls pause
 * playback, and playback resumes when the call ends.
 */
package com.talletia.ifun.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.cloud.media.player.IMediaPlayer;
import com.baidu.cloud.videoplayer.widget.BDCloudVideoView;
import com.beldevia.pocketbox.upnp.MediaRenderer;
import com.beldevia.pocketbox.upnp.PlaylistManagerService;
import com.umeng.analytics.MobclickAgent;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.base.utils.CrashUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.im.ToastDialogs;

import java.lang.ref.WeakReference;

import org.jupnp.model.ModelUtil;
import org.jupnp.support.model.MediaInfo;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DLNAVideoPlayActivity extends BaseDLNAPlayActivity implements View.OnClickListener {

    private BDCloudVideoView videoView;
    private TextView positionText;
    private TextView durationText;
    private ImageView pauseButton;
    private SeekBar seekBar;
    /**
     * Seek target in milliseconds, built up by repeated left and right key presses and applied by
     * commitSeek on key release.
     */
    private int seekPosition = 0;
    /**
     * Counts arrow presses since the last commit; 0 means the next press starts from the player's
     * current position instead of the stored target.
     */
    private int seekStepCount = 0;
    /**
     * Bound to the main looper, so progressUpdater and hideControlsRunnable always run on the UI
     * thread and may touch views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private RelativeLayout positionLayout;
    private TextView titleText;
    /**
     * Length in milliseconds, set in onPrepared; it is the seek bar maximum and the basis of the
     * arrow-key seek step.
     */
    private int duration;
    private LinearLayout pushUserLayout;
    private TextView pushUserName;
    private CallStateListener callStateListener;
    private TelephonyManager telephonyManager;
    // 0: hardware decoding, 1: software decoding
    private int decodeMode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window win = getWindow();
        if (win != null) {
            win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.tv_videoplay);

        // Runs before the views exist, so the playlist is queued from the launching intent before
        // the video view gets its listeners.
        checkDelay();
        initViews();
        initVideoView();

        // Registered after initVideoView, so a sticky TitleEvent delivered at registration already
        // finds a non-null videoView.
        EventBus.getDefault().register(this);
        bindDecodeButtons();
    }

    private void bindDecodeButtons() {
        findViewById(R.id.tv_btn_hardware).setOnClickListener(this);
        findViewById(R.id.tv_btn_software).setOnClickListener(this);
    }

    private void initViews() {
        positionText = (TextView) findViewById(R.id.position);
        durationText = (TextView) findViewById(R.id.duration);
        titleText = (TextView) findViewById(R.id.title);
        pauseButton = (ImageView) findViewById(R.id.remote_pause);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        positionLayout = (RelativeLayout) findViewById(R.id.position_layout);
        // The title comes from a static field of the playlist service, so it reflects whatever
        // item that service set last.
        titleText.setText(PlaylistManagerService.mCurVideoName);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
                BDCloudVideoView.PlayerState status = videoView.getCurrentPlayerState();
                // After the toggle, the state is preparing, prepared or playing only when the
                // toggle started playback; the pause branch already notifies the transport inside
                // pausePlayback.
                if ((status == BDCloudVideoView.PlayerState.STATE_PREPARING ||
                        status == BDCloudVideoView.PlayerState.STATE_PREPARED) ||
                        status == BDCloudVideoView.PlayerState.STATE_PLAYING) {
                    try {
                        // Reports play to the transport service with the speed it already holds,
                        // so the renderer state matches the local start.
                        MediaRenderer.getInstance().getAVTransportService().play(MediaRenderer.getPlayerInstanceId(),
                                MediaRenderer.getInstance().getAVTransportService().getTransportInfo(MediaRenderer.getPlayerInstanceId()).getCurrentSpeed());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        controlBar = (LinearLayout) findViewById(R.id.operate_view);
        iconView = (TextView) findViewById(R.id.operate_image);
        infoText = (TextView) findViewById(R.id.operate_progress);

        lockView = (TextView) findViewById(R.id.popup);

        speedLayout = (RelativeLayout) findViewById(R.id.speed_view);
        speedText = (TextView) findViewById(R.id.tv_speed);
        // The speed layout stays visible while the video loads and is hidden once onPrepared or a
        // pause runs.
        speedLayout.setVisibility(View.VISIBLE);
        //推屏用户的名字布局
        pushUserLayout = (LinearLayout) findViewById(R.id.ll_push_user);
        pushUserName = (TextView) findViewById(R.id.tv_push_user_name);
        TextView push_user_show_type = (TextView) findViewById(R.id.tv_push_user_show_type);
        // This label is shown beside the pushing user's name.
        push_user_show_type.setText("的视频");
        startSpeedTimer();
        registerPhoneListener();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The hide is cancelled while the user sets a new position, and after the seek it
                // is re-armed with a shorter 3 second delay instead of the usual 6.
                handler.removeCallbacks(hideControlsRunnable);
                videoView.seekTo(seekBar.getProgress());
                // Seek bar progress is in milliseconds, so it is divided by 1000 for the time
                // text; for example, 95000 becomes 95 seconds.
                positionText.setText(ModelUtil.toTimeString(seekBar.getProgress() / 1000));
                handler.postDelayed(hideControlsRunnable, 3000);
            }
        });

    }

    public void checkDelay() {
        try {
            // Only VIEW intents carry a playlist URI; afterwards the intent is cleared so the same
            // URI is not handed to the playlist manager again.
            if (getIntent() == null || Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                Uri uri = getIntent().getData();
                MediaRenderer.getInstance().getPlaylistManager().doPlaylist(getContentResolver(), uri);
                setIntent(null);
            }
        } catch (Exception ex) {
            Logger2.debug("zyf", "Error playing playlist");
        }

    }

    private void initVideoView() {
        videoView = (BDCloudVideoView) findViewById(R.id.surface_view);
        // The view is configured before any listener is set: hardware or software decoding from
        // decodeMode, a 1500 ms buffer and the cache overlay turned off.
        videoView.setVideoScalingMode(1);
        videoView.setDecodeMode(decodeMode);
        videoView.showCacheInfo(false);
        videoView.setBufferTimeInMs(1500);
        videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int i, int i1) {
                // The listed codes show an error toast and are logged with their extra value; 703
                // only logs, 800 shows a packaging toast, and 10001 forwards the extra value as
                // rotation.
                switch (i) {
                    case -1010:
                    case -1007:
                    case -1004:
                    case -110:
                    case 1:
                    case 100:
                    case 200:
                        ToastDialogs.showWhiteToast(getApplicationContext(), "媒体播放错误 ");
                        Logger2.debug("zyf", "nb video error " + i + " " + i1);
                        break;
                    case 703:
                        Logger2.debug("zyf", "nb video net width " + i1);
                        break;
                    case 800:
                        ToastDialogs.showWhiteToast(getApplicationContext(), "音视频交叉打包不规范");
                        break;
                    case 10001:
                        Logger2.debug("zyf", "nb video degree " + i1);
                        // The degree value is passed on as text in the form "rotation:<degrees>".
                        applyRotation("rotation:" + i1);
                        break;
                    default:
                        break;
                }
                // Returning false leaves each info event unmarked as handled.
                return false;
            }
        });
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                try {
                    // Once the player is ready, the position timer starts and the delay timer is
                    // restarted, stopped first so that only one runs.
                    startPositionTimer(videoView);
                    stopDelayTimer();
                    startDelayTimer();
                    speedLayout.setVisibility(View.GONE);
                    seekBar.setProgress(0);
                    seekBar.setSecondaryProgress(0);
                    positionText.setText(R.string.initTime);

                    // The duration from the view is in milliseconds and may be 0 when the stream
                    // does not report it.
                    duration = videoView.getDuration();
                    if (duration == 0) {
                        //videoView 有的时候获取不到视频的时长，从AVTransport的媒体信息中获取一下
                        MediaInfo mediaInfo = MediaRenderer.getInstance().getAVTransportService().getMediaInfo(PlaylistManagerService.getPlayerInstanceId());
                        if (mediaInfo.getMediaDuration() != null) {
                            // The transport gives the duration as time text in seconds, which is
                            // scaled to milliseconds. For example, "00:10:00" gives 600 seconds,
                            // so 600000.
                            duration = (int) ModelUtil.fromTimeString(mediaInfo.getMediaDuration()) * 1000;
                        }
                    }
                    // If both sources fail, duration stays 0; the seek bar then has no range and
                    // the arrow-key step is 0.
                    seekBar.setMax(duration);

                    durationText.setText(ModelUtil.toTimeString(duration / 1000));
                    pauseButton.setImageResource(R.drawable.pause);
                    pauseButton.setVisibility(View.VISIBLE);
                    positionLayout.setVisibility(View.VISIBLE);
                    handler.removeCallbacks(hideControlsRunnable);
                    // The controls stay visible for 6 seconds after the video becomes ready, and
                    // the progress loop starts at the same time.
                    handler.postDelayed(hideControlsRunnable, 6000);
                    handler.post(progressUpdater);
                } catch (Exception ex) {
                    Logger2.debug("zyf", "exception v " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        });
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int errorCode, int extra) {
                Logger2.debug("zyf", "nb box videoview on error " + errorCode + " " + extra);
                CrashUtils.reportError("DLNA视频播放错误:" + errorCode +", "+extra);
                // The player is stopped and released locally, and then the transport is told to
                // stop, so a controller sees the failure as a stop.
                videoView.stopPlayback();
                videoView.release();
                try {
                    MediaRenderer.getInstance().getAVTransportService().stop(MediaRenderer.getPlayerInstanceId());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return false;
            }
        });
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                // On completion the UI returns to its start state with the play icon, but the
                // transport is paused rather than stopped.
                resetPlayerUi();
                try {
                    MediaRenderer.getInstance().getAVTransportService().pause(MediaRenderer.getPlayerInstanceId());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        videoView.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {
                if (positionLayout.getVisibility() == View.VISIBLE) {
                    // Buffer percent is mapped onto the millisecond range. For example, max 600000
                    // at 50% gives a secondary progress of 300000. The mapping is skipped while
                    // the controls are hidden.
                    seekBar.setSecondaryProgress(seekBar.getMax() * percent / 100);
                }
            }
        });
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                showControls();
                // Returning false lets the touch carry on to the view's own handling after the
                // controls are shown.
                return false;
            }
        });
    }

    private void applyRotation(String data) {
    }

    private static class CallStateListener extends PhoneStateListener {
        /**
         * A weak reference, so the telephony listener does not keep a finished activity in memory.
         */
        WeakReference<DLNAVideoPlayActivity> activityRef;
        /**
         * Set only when this listener paused playback, so a call ending never resumes a video the
         * user paused.
         */
        boolean pausedByCall = false;

        public CallStateListener(DLNAVideoPlayActivity activity) {
            activityRef = new WeakReference<DLNAVideoPlayActivity>(activity);
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            DLNAVideoPlayActivity activity = activityRef.get();

            if (activity != null) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        //如果播放器正在播放，暂停
                        if (activity.videoView != null && activity.videoView.isPlaying()) {
                            // pausePlayback also reports pause to the transport service.
                            activity.pausePlayback();
                            pausedByCall = true;
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        //电话结束时，如果之前因为打电话暂停了，则继续播放
                        if (activity.videoView != null && activity.videoView.getCurrentPlayerState() == BDCloudVideoView.PlayerState.STATE_PAUSED) {
                            if (pausedByCall) {
                                activity.startPlayback();
                                pausedByCall = false;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.TagEvent event) {
        // Any tag other than "video_dlna" closes this screen, presumably so another kind of
        // playback can take over.
        if (!event.tag.equals("video_dlna")) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.IndexEvent event) {
        if (null != videoView) {
            // The event's index is used directly as a seek target on the video view.
            videoView.seekTo(event.index);
            titleText.setVisibility(View.VISIBLE);
            positionLayout.setVisibility(View.VISIBLE);
            // The controls are shown for 6 seconds after a remote seek.
            handler.postDelayed(hideControlsRunnable, 6000);
        }
    }

    /**
     * Sticky, so a command posted before this activity registered is still delivered at
     * registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleMessage(EventMessage.TitleEvent event) {
        if (null != videoView) {
            // Commands that arrive while the activity is closing are dropped.
            if (isFinishing())
                return;
            if (event.title.equals("set_statr")) {//视频开始播放
                // Starts playback only if it is not already running, so a repeated start command
                // is ignored.
                if (!videoView.isPlaying()) {
                    startPlayback();
                }
            } else if (event.title.equals("set_restart")) {//更新URL，并重新开始播放
                if (!videoView.isPlaying()) {
                    pauseButton.setImageResource(R.drawable.pause);
                    titleText.setVisibility(View.VISIBLE);
                    titleText.setText(PlaylistManagerService.mCurVideoName);
                    speedLayout.setVisibility(View.VISIBLE);
                    videoView.stopPlayback();
                    // The event's subtitle field holds the new media path; stopping first ensures
                    // the old stream is not playing while the new path is set.
                    videoView.setVideoPath(event.subtitle);
                    videoView.start();
                }
            } else if (event.title.equals("set_stop")) {
                // Stop and pause act only while playing, so they are ignored when the player is
                // idle.
                if (videoView.isPlaying()) {
                    videoView.stopPlayback();
                    resetPlayerUi();
                }
            } else if (event.title.equals("set_pause")) {
                if (videoView.isPlaying()) {
                    pausePlayback();
                }
            }

        }
    }

    /**
     * 暂停/播放
     */
    private void togglePlayPause() {
        if (videoView.isPlaying()) {
            pausePlayback();
        } else {
            startPlayback();
        }
    }

    /**
     * 开始播放
     */
    private void startPlayback() {
        // Does not notify the transport service; callers such as the pause button report play
        // themselves.
        videoView.start();
        pauseButton.setImageResource(R.drawable.pause);
        handler.post(progressUpdater);
        // Posted with no delay, so the controls hide right after playback resumes.
        handler.post(hideControlsRunnable);
        startDelayTimer();
        startSpeedTimer();
    }

    /**
     * 播放完毕或停止时的UI重置
     */
    private void resetPlayerUi() {
        titleText.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.VISIBLE);
        pauseButton.setImageResource(R.drawable.play);
        positionLayout.setVisibility(View.VISIBLE);
        // Shows 0 as time text while the seek bar is cleared, and both handler loops and all three
        // timers are stopped, so nothing repaints the old position.
        positionText.setText(ModelUtil.toTimeString(0L));
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        // Both runnables are removed so neither a progress refresh nor a late hide changes the
        // reset UI.
        handler.removeCallbacks(progressUpdater);
        handler.removeCallbacks(hideControlsRunnable);
        speedLayout.setVisibility(View.GONE);
        stopPositionTimer();
        stopDelayTimer();
        stopSpeedTimer();
    }

    /**
     * 暂停
     */
    private void pausePlayback() {
        pauseButton.setVisibility(View.VISIBLE);
        pauseButton.setImageResource(R.drawable.play);
        positionLayout.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        speedLayout.setVisibility(View.GONE);
        // The controls are made visible before pausing, and the pending hide is removed below, so
        // they stay on screen while paused.
        videoView.pause();
        // Shows where it paused: progressUpdater, stopped below, writes the time only while the
        // controls show.
        int pausedPosition = videoView.getCurrentPosition();
        seekBar.setProgress(pausedPosition);
        positionText.setText(ModelUtil.toTimeString(pausedPosition / 1000));
        handler.removeCallbacks(progressUpdater);
        handler.removeCallbacks(hideControlsRunnable);
        stopDelayTimer();
        stopSpeedTimer();
        try {
            // Tells the transport the renderer is paused, so a controlling device shows the same
            // state.
            MediaRenderer.getInstance().getAVTransportService().pause(MediaRenderer.getPlayerInstanceId());
        } catch (Exception ex) {
        }
    }

    private void showControls() {
        // The pending hide is cancelled first so that repeated shows push the hide back to a full
        // 6 seconds.
        handler.removeCallbacks(hideControlsRunnable);
        if (videoView.isPlaying()) {
            pauseButton.setImageResource(R.drawable.pause);
        } else {
            pauseButton.setImageResource(R.drawable.play);
        }
        pauseButton.setVisibility(View.VISIBLE);
        positionLayout.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        handler.postDelayed(hideControlsRunnable, 6000);
    }


    Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            pauseButton.setVisibility(View.GONE);
            positionLayout.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);
            // This clears any other queued copy of the runnable, so a single run ends every
            // pending hide.
            handler.removeCallbacks(hideControlsRunnable);
        }
    };

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (videoView != null) {
                int currentPosition = videoView.getCurrentPosition();
                // Position 0 is skipped, so the display is not reset while a stream is starting or
                // seeking. Writes also wait while the controls are hidden.
                if (currentPosition > 0 && positionLayout.getVisibility() == View.VISIBLE) {
                    seekBar.setProgress(currentPosition);
                    positionText.setText(ModelUtil.toTimeString(currentPosition / 1000));
                }
                // The runnable reposts itself every second until videoView becomes null in
                // onDestroy.
                handler.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Key down only moves the stored target and the display; the actual seek happens
                // in commitSeek on key up, so holding the key steps repeatedly without seeking
                // each time.
                seekBackward();
                positionLayout.setVisibility(View.VISIBLE);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                seekForward();
                positionLayout.setVisibility(View.VISIBLE);
                break;
        }
        // Always returns the default handling, so the key is also passed on as usual.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up and down switch between hardware and software decoding, like the two decode
                // buttons.
                switchDecodeMode(0);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                switchDecodeMode(1);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                try {
                    // Enter and center change the transport state only and do not touch the video
                    // view here.
                    if (videoView.isPlaying()) {
                        MediaRenderer.getInstance().getAVTransportService().pause(MediaRenderer.getPlayerInstanceId());
                    } else {
                        MediaRenderer.getInstance().getAVTransportService().play(MediaRenderer.getPlayerInstanceId(),
                                MediaRenderer.getInstance().getAVTransportService().getTransportInfo(MediaRenderer.getPlayerInstanceId()).getCurrentSpeed());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                commitSeek();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                commitSeek();
                break;
            case KeyEvent.KEYCODE_BACK:
                try {
                    // The transport is stopped before the default back handling runs.
                    MediaRenderer.getInstance().getAVTransportService().stop(MediaRenderer.getPlayerInstanceId());
                    stopDelayTimer();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Applies the target built by the arrow keys. The counter is reset even if the seek throws, so
     * the next press starts from the current position again.
     */
    private void commitSeek() {
        if (videoView == null) {
            return;
        }
        try {
            videoView.seekTo(seekPosition);
        } catch (Exception ex) {
            return;
        } finally {
            seekStepCount = 0;
        }
        // The progress loop was removed while stepping, so it is restarted here and the controls
        // are shown with a fresh hide delay.
        handler.post(progressUpdater);
        showControls();
    }

    private void seekBackward() {
        if (videoView == null) {
            return;
        }
        // The progress loop is paused so it does not overwrite the target shown on the seek bar
        // while stepping.
        handler.removeCallbacks(progressUpdater);
        // Each press moves 1% of the duration. For example, with 600000 ms the step is 6000, so
        // from 30000 one press gives 24000, and from 3000 it clamps to 0.
        int commonStep = duration / 100;
        if (seekStepCount == 0) {
            seekPosition = videoView.getCurrentPosition();
        }
        seekPosition -= commonStep;
        if (seekPosition < 0) {
            seekPosition = 0;
        }
        seekStepCount++;
        seekBar.setProgress(seekPosition);
        positionText.setText(ModelUtil.toTimeString(seekPosition / 1000));
    }

    private void seekForward() {
        if (videoView == null) {
            return;
        }
        handler.removeCallbacks(progressUpdater);
        if (seekStepCount == 0) {
            seekPosition = videoView.getCurrentPosition();
        }
        // The same 1% step forward, clamped to the duration. For example, with 600000 ms, from
        // 597000 one press gives 600000.
        int commonStep = duration / 100;
        seekPosition += commonStep;
        if (seekPosition > duration) {
            seekPosition = duration;
        }
        seekStepCount++;
        seekBar.setProgress(seekPosition);
        positionText.setText(ModelUtil.toTimeString(seekPosition / 1000));
    }

    @Override
    public int getCurrentPosition() {
        // Reports 0 once the view has been released in onDestroy.
        return videoView != null ? videoView.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public void seekTo(int progress) {
        if (videoView != null) {
            videoView.seekTo(progress);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only stores the new intent; checkDelay runs in onCreate alone, so a new VIEW intent is
        // not played from here.
        setIntent(intent);
        Logger2.debug("DLNAVideoPlayActivity", "onNewIntent");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        MobclickAgent.onResume(this);
        Logger2.debug("DLNAVideoPlayActivity", "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        MobclickAgent.onPause(this);
        Logger2.debug("DLNAVideoPlayActivity", "onPause");
        try {
            // Leaving the foreground pauses playback and reports the pause to the transport
            // service.
            if (videoView != null && videoView.isPlaying()) {
                pausePlayback();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The screen does not survive going into the background; stopping it always closes it.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger2.debug("DLNAVideoPlayActivity", "onDestroy");
        EventBus.getDefault().unregister(this);
        // A null token removes every queued runnable, which also ends the self-reposting progress
        // loop.
        handler.removeCallbacksAndMessages(null);
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.release();
            // Cleared so that getCurrentPosition, seekTo and commitSeek see the released player as
            // absent.
            videoView = null;
        }
        releasePhoneListener();
    }

    private void registerPhoneListener() {
        try {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            callStateListener = new CallStateListener(this);
            // If listening fails, the error is logged and calls simply will not pause playback.
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception ex) {
            Logger2.error("DK", "没有\"READ_PHONE_STATE\"权限");
        }
    }

    private void releasePhoneListener() {
        try {
            if (telephonyManager != null && callStateListener != null) {
                // LISTEN_NONE unregisters the listener, so call events stop reaching it.
                telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
            }
            callStateListener = null;
            telephonyManager = null;
        } catch (Exception ex) {
            Logger2.error("DK", ex.getMessage());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_btn_hardware:
                switchDecodeMode(0);
                break;
            case R.id.tv_btn_software:
                switchDecodeMode(1);
                break;
            default:
                break;
        }
    }

    private void switchDecodeMode(int mode) {
        // Does nothing if the requested mode is already active. Otherwise the position is read
        // before the restart, because the restart resets the stream.
        if (mode != decodeMode) {
            decodeMode = mode;
            int pos = videoView.getCurrentPosition();
            restartPlayback();
            // The saved position is applied after start, so the stream reopened with the new
            // decoder resumes near where it was.
            videoView.setInitPlayPosition(pos);
        }

    }

    private void restartPlayback() {
        String url = videoView.getCurrentPlayingUrl();
        // With no current URL there is nothing to reopen, so decodeMode changes but takes effect
        // only the next time the view is set up.
        if (url != null) {
            videoView.stopPlayback();
            // The decoder is set after stopping and before the path is set again, so the new mode
            // applies to the reopened stream.
            videoView.setDecodeMode(decodeMode);
            videoView.setVideoPath(videoView.getCurrentPlayingUrl());
            videoView.start();
        }
    }
}
