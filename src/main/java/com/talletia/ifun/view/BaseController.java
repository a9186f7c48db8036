/*
 * Dialog that remote-controls whichever player PlayerManager currently holds. It has play/pause,
 * volume and seek controls and labels for time, title, device and transport state. While the
 * dialog is started, a Timer polls the player: once a second for a DlnaPlayer, every three seconds
 * for a RemoteMediaPlayer. Results travel back over EventBus and the handleMessage subscribers
 * apply them on the main thread. The last reported state, track URI and metadata are kept so the
 * play button can pause, resume or replay. Subclasses must call initView, then initEvent, before
 * the dialog starts, because onStart writes to the labels.
 */
package com.talletia.ifun.view;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talletia.Player.ActionCallback2;
import com.talletia.Player.DlnaPlayer;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.Player.RemoteMediaPlayer;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.util.AvInfo;
import com.talletia.util.CommonUtils;
import com.talletia.util.DidlUtil;
import com.talletia.util.stats.EventReporter;

import java.util.Timer;
import java.util.TimerTask;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseController extends Dialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {


    protected TextView vTvCurTime;
    protected TextView vTvTotalTime;
    protected SeekBar vSeekBarProgress;
    protected ImageView vIvPlay;
    protected ImageView vIvVolumeAdd;
    protected ImageView vIvVolumeSub;
    protected ImageView vIvClose;

    protected MyMediaPlayer mMyMediaPlayer;
    /**
     * Last state applied by setTransportInfo. It decides the play button's action and returns to
     * TRANSITIONING on resetAll.
     */
    protected TransportState mCurrentState = TransportState.TRANSITIONING;
    protected String mCurrentUri;
    protected String mMetaData;
    protected TextView mTransportStateView;
    protected TextView mDmrName;
    protected TextView mTitle;
    /**
     * True while a seek is in flight, so position reports are ignored and the seek bar does not
     * jump back to the old position.
     */
    protected boolean mStopPositionSb;
    /**
     * Set together by startTimer and cleared together by stopTimer; the timer can exist with
     * nothing scheduled on it.
     */
    private Timer mTimer;
    private StatusPollTask myTimerTask;

    public BaseController(@NonNull Context context) {
        super(context, R.style.common_dialog);
        setCanceledOnTouchOutside(false);
    }

    public BaseController(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected void initEvent() {

        vSeekBarProgress.setOnSeekBarChangeListener(this);

        vIvPlay.setOnClickListener(this);
        vIvVolumeAdd.setOnClickListener(this);
        vIvVolumeSub.setOnClickListener(this);
        vIvClose.setOnClickListener(this);
    }

    protected void initView() {

        vTvCurTime = (TextView) findViewById(R.id.tv_curtime);
        vTvTotalTime = (TextView) findViewById(R.id.tv_totaltime);
        vSeekBarProgress = (SeekBar) findViewById(R.id.progress);
        vIvPlay = (ImageView) findViewById(R.id.play);
        vIvVolumeAdd = (ImageView) findViewById(R.id.volume_add);
        vIvVolumeSub = (ImageView) findViewById(R.id.volume_sub);
        vIvClose = (ImageView) findViewById(R.id.close);
        mTransportStateView = (TextView) findViewById(R.id.transport_state);
        mTitle = (TextView) findViewById(R.id.title);
        mDmrName = (TextView) findViewById(R.id.device_name);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger2.debug("zyf", "ControllerDialog onStart");
        // EventBus throws when a subscriber registers twice, so a repeated start is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        mMyMediaPlayer = PlayerManager.getInstance().getPlayer();
        // The not-connected placeholders are shown first; a present player replaces them through
        // setDeviceName.
        mTransportStateView.setText("未连接设备");
        mDmrName.setText("未连接设备");
        if (this.mMyMediaPlayer != null) {
            setDeviceName(mMyMediaPlayer.getDeviceName());
        }
        // startTimer picks the interval from the player type, so the player must be fetched first.
        // If there is no player, a timer is created with nothing scheduled, and polling starts
        // when a DeviceEvent brings a player, or after a stop and restart.
        startTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger2.debug("zyf", "ControllerDialog onStop");
        // Polling stops before unregistering, and resetAll drops the player so the next onStart
        // fetches it again.
        stopTimer();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        resetAll();
    }

    public void setDeviceName(String name) {

        // Guards calls made before initView. A null name is shown as empty quotes, and the state
        // label goes back to the waiting text.
        if (mDmrName != null) {
            if (name == null) {
                name = "";
            }
            mDmrName.setText(String.format("正在\"%s\"上投屏", name));
            mTransportStateView.setText("等待推送");
        }
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.close) {
            if (isShowing()) {
                dismiss();
            }
        } else {
            // With no player, the buttons only pulse the state label's width: 1 to 2 to 1 over one
            // second, repeated once, so it pulses twice.
            if (mMyMediaPlayer == null) {
                ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(mTransportStateView, "scaleX", 1.0f, 2.0f, 1.0f);
                objectAnimatorX.setDuration(1000);
                objectAnimatorX.setRepeatCount(1);
                objectAnimatorX.start();
                return;
            }
            switch (view.getId()) {
                case R.id.play:
                    doStartOrStop();
                    break;
                case R.id.volume_add:
                    doVolumeUp();
                    break;
                case R.id.volume_sub:
                    doVolumeDown();
                    break;
                default:
                    break;
            }
        }

    }

    private void doVolumeUp() {
        if (this.mMyMediaPlayer != null) {
            this.mMyMediaPlayer.volumeUp();
            CommonUtils.showMessage(this.getContext(), "volume");
            EventReporter.reportControllerOperation(this.getContext(), "VolumeAdd");
        }
    }

    private void doVolumeDown() {
        if (this.mMyMediaPlayer != null) {
            this.mMyMediaPlayer.volumeDown();
            CommonUtils.showMessage(this.getContext(), "volume");
            EventReporter.reportControllerOperation(this.getContext(), "VolumeSub");
        }
    }

    private void doStartOrStop() {
        if (this.mMyMediaPlayer != null) {
            // The action follows the last reported state: PLAYING pauses, PAUSED_PLAYBACK resumes
            // and STOPPED replays the last track. Other states send nothing but still show the
            // message and report the click.
            if (this.mCurrentState.compareTo(TransportState.PLAYING) == 0) {
                if (this.mMyMediaPlayer instanceof DlnaPlayer) {
                    // For DLNA, polling stops and the button is disabled while the action is
                    // pending; both are restored whether it succeeds or fails.
                    stopTimer();
                    this.vIvPlay.setClickable(false);
                    this.mMyMediaPlayer.pause(new ActionCallback2() {
                        @Override
                        public void onSuccess(ActionInvocation invocation) {
                            BaseController.this.startTimer();
                            BaseController.this.vIvPlay.setClickable(true);
                        }

                        @Override
                        public void onFailure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                            BaseController.this.startTimer();
                            BaseController.this.vIvPlay.setClickable(true);
                        }
                    });
                } else if (this.mMyMediaPlayer instanceof RemoteMediaPlayer) {
                    // Remote players get the call without a callback, so polling keeps running and
                    // the button stays enabled.
                    this.mMyMediaPlayer.pause();
                }
            } else if (this.mCurrentState.compareTo(TransportState.PAUSED_PLAYBACK) == 0) {
                if (this.mMyMediaPlayer instanceof DlnaPlayer) {
                    stopTimer();
                    this.vIvPlay.setClickable(false);
                    this.mMyMediaPlayer.play(new ActionCallback2() {
                        @Override
                        public void onSuccess(ActionInvocation invocation) {
                            BaseController.this.startTimer();
                            BaseController.this.vIvPlay.setClickable(true);
                        }

                        @Override
                        public void onFailure(ActionInvocation invocation, UpnpResponse arg1, String defaultMsg) {
                            BaseController.this.startTimer();
                            BaseController.this.vIvPlay.setClickable(true);
                        }
                    });
                } else if (this.mMyMediaPlayer instanceof RemoteMediaPlayer) {
                    this.mMyMediaPlayer.play();
                }
            } else if (this.mCurrentState.compareTo(TransportState.STOPPED) == 0) {
                // Remote players cannot replay. A toast asks for a new push, and the method
                // returns before the message and report below.
                if (mMyMediaPlayer instanceof RemoteMediaPlayer) {
                    ToastDialogs.showErrorToast(App.getApplication(), "请重新选择资源推送", 1000);
                    return;
                }
                if (this.mCurrentUri != null && this.mMetaData != null) {
                    try {
                        String d = "<upnp:class>";
                        // Reads the text after <upnp:class>: object.item.audioItem.musicTrack
                        // there yields audio-item-, and an unmatched class falls to image-item-.
                        // If the tag is absent, indexOf's -1 makes the scan start at offset 11.
                        // Metadata shorter than that throws into the empty catch, and nothing is
                        // played.
                        int i = this.mMetaData.indexOf(d) + d.length();
                        String ss = this.mMetaData.substring(i);
                        String cl;
                        if (ss.startsWith("object.item.videoItem")) {
                            cl = "video-item-";
                        } else if (ss.startsWith("object.item.audioItem")) {
                            cl = "audio-item-";
                        } else if (ss.startsWith("object.item.online")) {
                            cl = "online-item-";
                        } else {
                            cl = "image-item-";
                        }
                        this.mMyMediaPlayer.playMedia(this.mCurrentUri, this.mMetaData, new AvInfo(cl), null, null);
                    } catch (Exception e) {
                    }
                }
            }
            CommonUtils.showMessage(App.getApplication(), "stop_or_start");
            EventReporter.reportControllerOperation(this.getContext(), "Play");
        }
    }

    public void resetAll() {
        // Clears everything the play button and seeks depend on; the labels are reset only while
        // the dialog is showing.
        this.mMyMediaPlayer = null;
        this.mMetaData = null;
        this.mCurrentUri = null;
        this.mProgress = 0;
        mCurrentState = TransportState.TRANSITIONING;
        if (isShowing()) {
            vSeekBarProgress.setProgress(0);
            vTvCurTime.setText("00:00:00");
            vTvTotalTime.setText("00:00:00");
            mTransportStateView.setText("等待推送");
            mTitle.setText("");
            mDmrName.setText("未连接播放设备");
        }
    }

    /**
     * seekValue is a percentage of the total time parsed from the total-time label. With 00:10:00
     * (600 s) and 25, the target is 150 s, sent as 00:02:30. An unparseable label means no seek.
     */
    protected void seekTo(int seekValue) {
        if (this.mMyMediaPlayer != null) {
            long totaltimes;
            try {
                totaltimes = ModelUtil.fromTimeString(this.vTvTotalTime.getText().toString());
            } catch (Exception e) {
                return;
            }
            // Set before the request so position polls arriving meanwhile do not overwrite the
            // seek bar.
            this.mStopPositionSb = true;
            this.mMyMediaPlayer.seekTo(ModelUtil.toTimeString((int) (totaltimes * seekValue * 1.0d / 100.0d)), new ActionCallback2() {
                @Override
                public void onSuccess(ActionInvocation arg0) {
                    BaseController.this.mStopPositionSb = false;
                }

                @Override
                public void onFailure(ActionInvocation arg0, UpnpResponse arg1, String arg2) {
                    BaseController.this.mStopPositionSb = false;
                }
            });

            // For remote players the suppression is also lifted after three seconds by a separate
            // one-shot timer, whatever the callback does.
            if (this.mMyMediaPlayer instanceof RemoteMediaPlayer) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        BaseController.this.mStopPositionSb = false;
                    }
                }, 3000);
            }

            CommonUtils.showMessage(this.getContext(), "position");
            EventReporter.reportControllerOperation(this.getContext(), "Seek");
        }
    }

    public void startTimer() {
        // An existing timer makes this a no-op even when nothing is scheduled on it, so a changed
        // player needs stopTimer first. The first poll runs at once; a null player or another type
        // gets no schedule.
        if (mTimer == null) {
            this.mTimer = new Timer();
            this.myTimerTask = new StatusPollTask();
            if (this.mMyMediaPlayer instanceof DlnaPlayer) {
                this.mTimer.schedule(this.myTimerTask, 0, 1000);
            } else if (this.mMyMediaPlayer instanceof RemoteMediaPlayer) {
                this.mTimer.schedule(this.myTimerTask, 0, 3000);
            }
        }
    }

    public void stopTimer() {
        // Only the task is checked, since it is non-null exactly when the timer is. Cancelling the
        // Timer ends its thread, and both are nulled so startTimer can build new ones.
        if (this.myTimerTask != null) {
            this.myTimerTask.cancel();
            this.mTimer.cancel();
            this.mTimer.purge();
            this.myTimerTask = null;
            this.mTimer = null;
        }
    }

    /**
     * Receives the request strings the poll task posts for remote players and issues the requests
     * on the main thread with no callback. While the state is still TRANSITIONING, each message
     * also resets the state label to the waiting text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(String string) {

        if (this.mMyMediaPlayer != null) {
            if (this.mCurrentState == TransportState.TRANSITIONING) {
                this.mTransportStateView.setText("等待推送");
            }
            if (string != null && string.equals("getPosition")) {
                this.mMyMediaPlayer.requestPositionInfo(null);
            } else if (string != null && string.equals("getTransport")) {
                this.mMyMediaPlayer.requestTransportInfo(null);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(PositionInfo positionInfo) {
        setPositionInfo(positionInfo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(TransportInfo transportInfo) {
        setTransportInfo(transportInfo);
    }

    private void setPositionInfo(PositionInfo positionInfo) {
        // Skipped while a seek is pending. The time text and percentage come straight from the
        // report. The total label is rewritten only when it differs, ignoring case, and a null
        // duration shows as zeros.
        if (positionInfo != null && !this.mStopPositionSb) {
            String relTime = positionInfo.getRelTime();
            this.vTvCurTime.setText(relTime);
            this.vSeekBarProgress.setProgress(positionInfo.getElapsedPercent());
            if (positionInfo.getTrackDuration() == null) {
                this.vTvTotalTime.setText("00:00:00");
            } else if (!this.vTvTotalTime.getText().toString().equalsIgnoreCase(positionInfo.getTrackDuration())) {
                this.vTvTotalTime.setText(positionInfo.getTrackDuration());
            }

            String uri = positionInfo.getTrackURI();
            // Both branches store the reported URI, so mCurrentUri always holds the latest report,
            // null included, for a replay.
            if (uri == null) {
                this.mCurrentUri = uri;
            } else if (!uri.equalsIgnoreCase(this.mCurrentUri)) {
                this.mCurrentUri = uri;
            }

            String metaData = positionInfo.getTrackMetaData();
            if (metaData == null) {
                this.mMetaData = metaData;
                this.mTitle.setText("");
            } else if (!metaData.equalsIgnoreCase(this.mMetaData)) {
                this.mMetaData = metaData;
                // The title is parsed again only when the metadata changes:
                // <dc:title>Song</dc:title> shows Song. A missing opening tag leaves the title as
                // it was; a missing closing tag makes substring throw, which is only logged.
                try {
                    String d = "<dc:title>";
                    int i = this.mMetaData.indexOf(d);
                    if (i != -1) {
                        int i2 = i + d.length();
                        String dd = "</dc:title>";
                        this.mTitle.setText(this.mMetaData.substring(i2, metaData.indexOf(dd)));
                    }
                } catch (Exception e) {
                    Logger2.debug("zyf", "index warn %s", this.mMetaData);
                }
            }
        }
    }

    /**
     * Empty hooks for subclasses to switch the play icon; setTransportInfo calls them when the
     * state changes.
     */
    protected void showStartIcon() {

    }

    protected void showStopIcon() {

    }

    private void setTransportInfo(TransportInfo transportInfo) {
        if (transportInfo == null) {
            this.mTransportStateView.setText("等待推送");
            this.mTitle.setText("");
            showStopIcon();
        } else {
            TransportState currentTransportState = transportInfo.getCurrentTransportState();
            // Labels and icons change only on a state change. TRANSITIONING, or any state not
            // listed, is still stored and steers the play button, but leaves label and icon as
            // they were.
            if (currentTransportState.compareTo(this.mCurrentState) != 0) {
                this.mCurrentState = currentTransportState;
                if (this.mCurrentState == TransportState.NO_MEDIA_PRESENT) {
                    this.mTransportStateView.setText("等待推送");
                    showStopIcon();
                } else if (this.mCurrentState == TransportState.PLAYING) {
                    this.mTransportStateView.setText("正在播放");
                    showStartIcon();
                } else if (this.mCurrentState == TransportState.PAUSED_PLAYBACK) {
                    this.mTransportStateView.setText("暂停播放");
                    showStopIcon();
                } else if (this.mCurrentState == TransportState.STOPPED) {
                    this.mTransportStateView.setText("结束播放");
                    showStopIcon();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.DeviceStateEvent event) {

        Device device = event.getDevice();
        // Resets only when the lost device is a media renderer whose UDN matches the current
        // player's address, and that player is of the dlna_player type; other disconnects leave
        // the dialog alone.
        if (!event.getConnected() && DidlUtil.isMediaRenderer(device) && this.mMyMediaPlayer != null && "dlna_player".equals(this.mMyMediaPlayer.getPlayerType())) {
            String address = this.mMyMediaPlayer.getDeviceAddress();
            String udn = DidlUtil.getDeviceUdn(device);
            if (address != null && address.equals(udn)) {
                resetAll();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ShowEvent event) {

        resetAll();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.DeviceEvent deviceEvent) {
        // Re-fetch the player. If it is null, the previous labels remain. A new player gets a poll
        // timer with its own interval.
        this.mMyMediaPlayer = PlayerManager.getInstance().getPlayer();
        if (this.mMyMediaPlayer != null) {
            setDeviceName(this.mMyMediaPlayer.getDeviceName());
            // startTimer does nothing while a timer exists, so the old one is cancelled first.
            stopTimer();
            startTimer();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.NameEvent nameEvent) {
        // Refreshes the player and name label only; polling keeps the interval chosen for the
        // earlier player.
        this.mMyMediaPlayer = PlayerManager.getInstance().getPlayer();
        if (this.mMyMediaPlayer != null) {
            setDeviceName(this.mMyMediaPlayer.getDeviceName());
        }
    }

    /**
     * Runs when a DLNA request answers and turns its output map into the matching model object,
     * which EventBus delivers to the MAIN-thread subscribers. Failures are only logged, so the
     * labels keep their last values.
     */
    private ActionCallback2 actionCallback = new ActionCallback2() {
        @Override
        public void onSuccess(ActionInvocation actionInvocation) {
            if (actionInvocation != null) {
                String actionName = actionInvocation.getAction().getName();
                if (actionName.equalsIgnoreCase("GetPositionInfo")) {
                    EventBus.getDefault().post(new PositionInfo(actionInvocation.getOutputMap()));
                } else if (actionName.equalsIgnoreCase("GetTransportInfo")) {
                    EventBus.getDefault().post(new TransportInfo(actionInvocation.getOutputMap()));
                } else if (actionName.equalsIgnoreCase("GetMediaInfo")) {
                    EventBus.getDefault().post(new MediaInfo(actionInvocation.getOutputMap()));
                }
            }
        }

        @Override
        public void onFailure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String msg) {
            Logger2.debug("zyf", "get action fail %s", msg);
        }
    };

    private class StatusPollTask extends TimerTask {
        @Override
        public void run() {
            // The catch keeps the Timer alive, since an exception escaping a TimerTask ends the
            // timer's thread and all later polls.
            try {
                if (BaseController.this.mMyMediaPlayer != null) {
                    if (BaseController.this.mMyMediaPlayer instanceof DlnaPlayer) {
                        BaseController.this.mMyMediaPlayer.requestPositionInfo(BaseController.this.actionCallback);
                        BaseController.this.mMyMediaPlayer.requestTransportInfo(BaseController.this.actionCallback);
                    } else if (BaseController.this.mMyMediaPlayer instanceof RemoteMediaPlayer) {
                        // The request strings go through EventBus so the main-thread subscriber
                        // issues them. The values last stored in RemoteMediaPlayer's static
                        // fields, if any, are then posted to update the labels.
                        EventBus.getDefault().post("getPosition");
                        if (RemoteMediaPlayer.positionInfo != null) {
                            EventBus.getDefault().post(RemoteMediaPlayer.positionInfo);
                        }
                        EventBus.getDefault().post("getTransport");
                        if (RemoteMediaPlayer.transportInfo != null) {
                            EventBus.getDefault().post(RemoteMediaPlayer.transportInfo);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Last progress set by the user's drag. Polling updates do not change it, and resetAll returns
     * it to 0.
     */
    private int mProgress;

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        if (b) {
            mProgress = i;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Logger2.debug("zyf", "onStartTrackingTouch");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Logger2.debug("zyf", "onStopTrackingTouch %s %s", mProgress, seekBar.getProgress());
        // Seeks to the last user-set value rather than the bar's current progress, which polling
        // may have changed during the drag.
        seekTo(mProgress);
    }
}
