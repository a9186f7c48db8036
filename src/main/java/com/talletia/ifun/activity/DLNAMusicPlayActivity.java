/*
 * Plays audio pushed to this device over DLNA and shows its progress on a rotating-icon screen. It
 * binds to RemoteMusicService, and when the binder arrives it starts the Uri held in
 * PlaylistManagerService. After that, on-screen taps, seek bar drags, remote-control keys,
 * EventBus messages and phone call state all drive playback through the same pause, start and stop
 * helpers. Those helpers keep the icons, the animation and the timers in step with the service
 * state. A self-reposting Runnable on the main-thread Handler polls the service once a second to
 * move the seek bar, so every seek path removes or reposts it.
 */
package com.talletia.ifun.activity;

import android.animation.ObjectAnimator;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldevia.pocketbox.upnp.MediaRenderer;
import com.beldevia.pocketbox.upnp.PlaylistManagerService;
import com.umeng.analytics.MobclickAgent;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.server.RemoteMusicService;
import com.talletia.util.ResourceDrawableTask;

import java.lang.ref.WeakReference;

import org.jupnp.model.ModelUtil;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also acts as the service's play-state listener, so onPlaybackStopped is called back when the
 * track ends.
 */
public class DLNAMusicPlayActivity extends BaseDLNAPlayActivity implements RemoteMusicService.PlayStateListener {

    private ObjectAnimator rotationAnimator;
    private ImageView animationView;
    private SeekBar seekBar;
    private TextView positionText;
    private TextView durationText;
    private ImageView pauseButton;
    private RelativeLayout positionLayout;
    private TelephonyManager telephonyManager;
    private PhoneCallListener phoneCallListener;
    private TextView titleView;
    private LinearLayout pushUserLayout;
    private TextView pushUserNameText;

    /**
     * Built on the looper of the thread that creates the activity, which is the main thread, so
     * posted Runnables may touch views.
     */
    private Handler handler = new Handler(Looper.myLooper());
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is delivered on the main thread after onCreate has returned, so the views
            // that startPlaying writes are already looked up.
            musicService = (RemoteMusicService.PlayerBinder) iBinder;
            startPlaying();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            musicService = null;
        }
    };
    /**
     * Null until the service connects and again after disconnect or destroy, which is why nearly
     * every method checks it before use.
     */
    private RemoteMusicService.PlayerBinder musicService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Binding starts before the views are found, but this is safe because the connection
        // callback cannot run until onCreate finishes.
        setContentView(R.layout.remote_music_play);
        bindMusicService();
        initViews();
        // Registration comes last, so sticky events delivered at registration already find the
        // service binding and the views in place.
        checkDelay();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground pauses the music as well as ending the analytics page timing.
        pausePlayback();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }


    private void bindMusicService() {
        bindService(new Intent(this, RemoteMusicService.class), serviceConnection, Service.BIND_AUTO_CREATE);
        // The call listener is registered here so that a ringing phone can pause what this binding
        // plays.
        registerPhoneListener();
    }

    public void checkDelay() {
        // Only a VIEW intent carries a playlist Uri; it is handed to the renderer's playlist
        // manager, which fills the static Uri that startPlaying reads.
        if (null == getIntent() || Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            try {
                final Uri mUri = getIntent().getData();
                MediaRenderer.getInstance().getPlaylistManager().doPlaylist(getContentResolver(), mUri);
                // Clearing the intent keeps a later call from handing the same Uri over again.
                setIntent(null);
            } catch (Exception e) {
                Logger2.debug("zyf", "Error playing playlist");
            }
        }
    }

    private void initViews() {
        View bg_pic = findViewById(R.id.music_bg);
        new ResourceDrawableTask(bg_pic).execute(new Integer[]{R.drawable.remote_music_bg});
        titleView = (TextView) findViewById(R.id.title);
        animationView = (ImageView) findViewById(R.id.animation);

        ProgressBar loadingView = (ProgressBar) findViewById(R.id.remote_loading);
        loadingView.setVisibility(View.GONE);

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        pauseButton = (ImageView) findViewById(R.id.remote_pause);

        positionLayout = (RelativeLayout) findViewById(R.id.position_layout);
        positionText = (TextView) findViewById(R.id.position);
        durationText = (TextView) findViewById(R.id.duration);

        /* 遥控的view */
        controlBar = (LinearLayout) findViewById(R.id.operate_view);
        // These are fields inherited from the base activity, set here because only this layout
        // knows their view ids.
        iconView = (TextView) findViewById(R.id.operate_image);
        infoText = (TextView) findViewById(R.id.operate_progress);
        lockView = (TextView) findViewById(R.id.popup);
        speedLayout = (RelativeLayout) findViewById(R.id.speed_view);
        speedText = (TextView) findViewById(R.id.tv_speed);
        speedLayout.setVisibility(View.VISIBLE);
        pushUserLayout = (LinearLayout) findViewById(R.id.ll_push_user);
        pushUserNameText = (TextView) findViewById(R.id.tv_push_user_name);
        TextView showTypeTextView = (TextView) findViewById(R.id.tv_push_user_show_type);
        showTypeTextView.setText("\u7684\u97f3\u4e50");

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });

        startSpeedTimer();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user drags are forwarded, because the progress updater also sets progress
                // and must not cause a seek. Progress is in milliseconds, so for example 95000
                // shows as 95 seconds.
                if (b && musicService != null) {
                    musicService.seekTo(i);
                    positionText.setText(ModelUtil.toTimeString(i / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (musicService != null) {
                    // Seeks once more to the final thumb position when the drag ends, even though
                    // each drag step has already been sent.
                    musicService.seekTo(seekBar.getProgress());
                }
                positionText.setText(ModelUtil.toTimeString(seekBar.getProgress() / 1000));
            }
        });
    }

    private void showPlayIcon() {
        pauseButton.setImageResource(R.drawable.play);
    }

    private void showPauseIcon() {
        pauseButton.setImageResource(R.drawable.pause);
    }

    private void startRotation() {
        if (rotationAnimator == null) {
            float radian = 45.0f;
            // The icon swings from 0 to -45, then 45, then -45 degrees; REVERSE repeat makes it
            // rock back and forth forever.
            rotationAnimator = ObjectAnimator.ofFloat(animationView,
                    "rotation", 0.0f, -radian, radian, -radian);
            rotationAnimator.setDuration(3000);
            rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            rotationAnimator.setRepeatMode(ObjectAnimator.REVERSE);
            // A null interpolator gives linear motion, so the swing speed is even.
            rotationAnimator.setInterpolator(null);
        }
        // The animator is created once and restarted on later calls.
        rotationAnimator.start();
    }

    private void stopRotation() {
        if (rotationAnimator != null) {
            // Cancel stops the animation where it is, and end then moves it to its end value.
            rotationAnimator.cancel();
            rotationAnimator.end();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleMessage(EventMessage.TagEvent messageEvent) {
        // Any tag other than "audio_dlna" means another media type has taken over, so this screen
        // closes.
        if(!messageEvent.tag.equals("audio_dlna")){
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleMessage(EventMessage.IndexEvent messageEvent) {
        // Sticky events may arrive while finishing or before the binder exists, so they are
        // dropped in those cases.
        if (musicService != null && !isFinishing())
            musicService.seekTo(messageEvent.index);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleMessage(EventMessage.TitleEvent messageEvent) {
        if (musicService != null && !isFinishing()){
            if (messageEvent.title.equals("set_statr")) {
                startPlayback();
            } else if (messageEvent.title.equals("set_restart")) {
                // Restarts the current Uri from the beginning only when the service is not already
                // playing.
                if (musicService.getState() != 2)
                    startPlaying();
            } else if (messageEvent.title.equals("set_stop")) {
                stopPlayback();
            } else if (messageEvent.title.equals("set_pause")) {
                pausePlayback();
            }
        }
    }

    /* 播放状态: 2 为播放中, 1 为已暂停 */
    private void togglePlayback() {
        if (musicService != null) {
            // Any state other than 2 is treated as startable, but startPlayback only calls play
            // when the state is 1.
            if (musicService.getState() == 2)
                pausePlayback();
            else
                startPlayback();
        }
    }

    private void pausePlayback() {
        // The screen changes to its paused look even when the service is not playing, so the UI
        // and the timers are always reset.
        showPlayIcon();
        stopRotation();
        stopDelayTimer();
        stopSpeedTimer();
        speedLayout.setVisibility(View.GONE);
        if (musicService != null && musicService.getState() == 2) {
            musicService.pause();
            // Removing the updater keeps the seek bar from moving while paused.
            handler.removeCallbacks(progressUpdater);
        }
    }

    private void startPlayback() {
        showPauseIcon();
        startRotation();
        startDelayTimer();
        startSpeedTimer();
        // The service is resumed only from the paused state; from any other state only the icons,
        // animation and timers change.
        if (musicService != null && musicService.getState() == 1) {
            musicService.play();
            handler.post(progressUpdater);
        }
    }

    private void stopPlayback() {
        showPlayIcon();
        stopRotation();
        stopPositionTimer();
        stopDelayTimer();
        stopSpeedTimer();
        speedLayout.setVisibility(View.GONE);
        // Both progress values are cleared so the bar shows no buffering or position after a stop.
        seekBar.setSecondaryProgress(0);
        seekBar.setProgress(0);
        if (musicService != null) {
            musicService.stop();
        }
    }

    private void startPlaying() {
        // Does nothing until both the binder and a non-empty Uri from the playlist manager are
        // present.
        if (musicService != null && PlaylistManagerService.mUri != null && !PlaylistManagerService.mUri.isEmpty()) {
            try {
                positionText.setText(ModelUtil.toTimeString(0));
                titleView.setText(PlaylistManagerService.mdlnaMediaModel.getTitle());
                // The seek bar max and duration are not set here; that happens when the NextEvent
                // handler runs.
                musicService.playUri(this, PlaylistManagerService.mUri);
                showPauseIcon();
                speedLayout.setVisibility(View.VISIBLE);
                seekBar.setSecondaryProgress(0);
                seekBar.setProgress(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.NextEvent messageEvent) {
        // Treated as the signal that a track has really started, so the duration is only known and
        // applied at this point.
        showPauseIcon();
        speedLayout.setVisibility(View.GONE);
        startRotation();
        startPositionTimer(musicService);
        seekBar.setMax(musicService.getDuration());
        durationText.setText(ModelUtil.toTimeString(musicService.getDuration() / 1000));
        // The first poll is delayed one second, and the Runnable then reposts itself.
        handler.postDelayed(progressUpdater, 1000);
    }

    @Override
    public void onPlaybackStopped() {
        stopRotation();
        showPlayIcon();
        stopPositionTimer();
        stopDelayTimer();
        stopSpeedTimer();
        speedLayout.setVisibility(View.GONE);
        seekBar.setSecondaryProgress(0);
        seekBar.setProgress(0);
        positionText.setText(ModelUtil.toTimeString(0));
        /*播放结束时通知控制点暂停*/
        try {
            // Tells the remote control point that playback has paused, so its state matches the
            // finished track; any failure is ignored.
            MediaRenderer.getInstance().getAVTransportService().pause(MediaRenderer.getPlayerInstanceId());
        } catch (Exception e) {
        }
    }

    /**
     * Reposts itself every 1000 ms even while unbound; only removeCallbacks in the pause, seek and
     * destroy paths stops it.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (musicService != null) {
                seekBar.setProgress(musicService.getCurrentPosition());
                positionText.setText(ModelUtil.toTimeString(musicService.getCurrentPosition() / 1000));
            }
            handler.postDelayed(progressUpdater, 1000);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Key repeats while the key is held move only a pending position; the real seek
                // happens on key up.
                seekBackward();//修改显示时间
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                seekForward();//修改显示时间
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER://遥控器的中间按键
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // The control point is told the opposite of the current local state before the
                // local toggle runs, so both sides flip together.
                if (musicService != null && musicService.getState() == 2) {
                    try {
                        MediaRenderer.getInstance().getAVTransportService().pause(MediaRenderer.getPlayerInstanceId());
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        // Resumes at the transport's current speed, read from its transport info.
                        MediaRenderer.getInstance().getAVTransportService().play(MediaRenderer.getPlayerInstanceId(), MediaRenderer.getInstance().getAVTransport().getTransportInfo().getCurrentSpeed());
                    } catch (Exception e) {
                    }
                }
                togglePlayback();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Releasing either arrow key sends the position built up by the key-down presses.
                commitSeek();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                commitSeek();
                break;
            case KeyEvent.KEYCODE_BACK:
                if (musicService != null) {
                    try {
                        // Tells the control point playback has stopped; super then handles Back as
                        // usual.
                        MediaRenderer.getInstance().getAVTransportService().stop(MediaRenderer.getPlayerInstanceId());
                    } catch (Exception e) {
                    }
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The target of a key-driven seek in milliseconds, and the number of key presses since the
     * last commit; a count of 0 means the next press starts from the live position.
     */
    private int seekPosition = 0;
    private int seekCount = 0;

    private void commitSeek() {
        if (musicService != null) {
            try {
                musicService.seekTo(seekPosition);
            } catch (Exception e) {
                return;
            } finally {
                // The count is reset even if seekTo throws, so the next press starts from the live
                // position again.
                seekCount = 0;
            }
            // The updater is posted again only when seekTo returns without throwing.
            handler.post(progressUpdater);
        }
    }

    private void seekBackward() {
        if (musicService != null) {
            // Stops polling so the updater does not overwrite the preview position while keys are
            // held.
            handler.removeCallbacks(progressUpdater);
            int duration = musicService.getDuration();
            // Each press moves one percent of the duration; for a duration of 240000 ms the step
            // is 2400 ms.
            int step = duration / 100;
            if (seekCount == 0) {
                seekPosition = musicService.getCurrentPosition();
            }
            seekPosition -= step;
            if (seekPosition < 0) {
                // Clamped at zero, so for example a position of 1000 ms minus a 2400 ms step
                // becomes 0.
                seekPosition = 0;
            }
            seekCount++;
            seekBar.setProgress(seekPosition);
            positionText.setText(ModelUtil.toTimeString(seekPosition / 1000));
        }
    }

    private void seekForward() {
        if (musicService != null) {
            handler.removeCallbacks(progressUpdater);
            if (seekCount == 0) {
                seekPosition = musicService.getCurrentPosition();
            }
            int duration = musicService.getDuration();
            int step = duration / 100;
            seekPosition += step;
            if (seekPosition > duration) {
                // Clamped at the duration, so the position cannot pass the end of the track.
                seekPosition = duration;
            }
            seekCount++;
            seekBar.setProgress(seekPosition);
            positionText.setText(ModelUtil.toTimeString(seekPosition / 1000));
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps sticky or queued events from reaching a torn-down activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        unbindService(serviceConnection);
        // Clearing the binder makes any callback still in flight fall through its null checks.
        musicService = null;
        // A null token removes every pending Runnable and message, including the progress updater.
        handler.removeCallbacksAndMessages(null);
        stopRotation();
        stopPositionTimer();
        stopSpeedTimer();
        stopDelayTimer();
        unregisterPhoneListener();
    }

    private void registerPhoneListener() {
        try {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            phoneCallListener = new PhoneCallListener(this);
            telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            //没有"READ_PHONE_STATE"权限
            Logger2.error("DK", "没有\"READ_PHONE_STATE\"权限");
        }
    }

    private void unregisterPhoneListener() {
        try {
            // Only unregisters when registration got as far as creating both objects.
            if (telephonyManager != null && phoneCallListener != null)
                telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
            phoneCallListener = null;
            telephonyManager = null;
        } catch (Exception e) {
            Logger2.error("DK", e.getMessage());
        }
    }

    private static class PhoneCallListener extends PhoneStateListener {

        /**
         * A weak reference, so the listener held by the telephony service does not keep a
         * destroyed activity alive.
         */
        WeakReference<DLNAMusicPlayActivity> activityRef;
        /**
         * Records that the pause came from a ringing call, so that when the call ends playback
         * resumes only in that case and not after a user pause.
         */
        boolean pausedByCall = false;

        private PhoneCallListener(DLNAMusicPlayActivity activity) {
            activityRef = new WeakReference<DLNAMusicPlayActivity>(activity);
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            DLNAMusicPlayActivity activity = activityRef.get();
            if (activity != null) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (activity.musicService != null && activity.musicService.getState() == 2) {
                            activity.pausePlayback();
                            pausedByCall = true;
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (activity.musicService != null && activity.musicService.getState() == 1 && pausedByCall) {
                            activity.startPlayback();
                            pausedByCall = false;
                        }
                        break;
                }
            }
        }
    }

    @Override
    public int getCurrentPosition() {
        // Reports 0 while unbound, so callers in the base activity get a defined value before the
        // connection exists.
        return musicService != null ? musicService.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return musicService != null ? musicService.getDuration() : 0;
    }

    @Override
    public void seekTo(int position) {
        // Does nothing while unbound; the request is not queued.
        if (musicService != null) {
            musicService.seekTo(position);
        }
    }

}
