/*
 * A playback control panel for a media renderer that shows the device name, track title, elapsed
 * and total time, a seek bar and the transport state, and sends play, pause, volume and seek
 * commands to the player held by PlayerManager. Making the view visible registers it on the
 * default EventBus, fetches the player and starts a one-second poll; hiding it stops the poll,
 * unregisters and clears everything. The poll asks a DLNA player for position and transport info,
 * or reposts a remote player's cached info. MAIN-thread subscribers turn those events into UI
 * updates and into the state that decides what the play button does.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

public class ControllerView extends RelativeLayout implements View.OnClickListener, SeekBar
        .OnSeekBarChangeListener {

    private ImageView vIvClose;
    private ImageView vIvPlay;
    private ImageView vIvSoundAdd;
    private ImageView vIvSoundSub;

    private TextView vTvTotalTime;
    private TextView vTvStartTime;
    private TextView vTvDeviceName;
    private TextView vTvMediaName;

    private SeekBar vSkProgress;

    /**
     * Current player, taken from PlayerManager on start and on device or name events, and nulled
     * by resetAll; every command checks it first.
     */
    private MyMediaPlayer mMyMediaPlayer;
    /**
     * Last transport state seen from polling. TRANSITIONING is the neutral value after a reset, so
     * the next reported state always counts as a change in setTransportInfo.
     */
    private TransportState mCurrentState = TransportState.TRANSITIONING;

    private Timer mTimer;
    private PollTask myTimerTask;

    private TextView mTransportStateView;
    /**
     * Last seek bar value the user dragged to; it is read when the drag ends.
     */
    private int mProgress;
    /**
     * True while a seek is pending; setPositionInfo drops incoming position updates meanwhile, so
     * the bar doesn't jump back to the old position.
     */
    private boolean mStopPositionSb;
    /**
     * Track URI and DIDL metadata from the last position report, kept so a stopped DLNA track can
     * be pushed again from the play button.
     */
    private String mCurrentUri;
    private String mMetaData;

    /**
     * Shared callback for the poll requests. It converts the action's output map into the matching
     * jupnp model object and posts it on EventBus, so the results are applied by the MAIN-thread
     * handlers below rather than on the callback thread.
     */
    private ActionCallback2 actionCallback = new ActionCallback2() {
        @Override
        public void onSuccess(ActionInvocation invocation) {
            if (invocation != null) {
                String actionName = invocation.getAction().getName();
                if (actionName.equalsIgnoreCase("GetPositionInfo")) {
                    EventBus.getDefault().post(new PositionInfo(invocation.getOutputMap()));
                } else if (actionName.equalsIgnoreCase("GetTransportInfo")) {
                    EventBus.getDefault().post(new TransportInfo(invocation.getOutputMap()));
                } else if (actionName.equalsIgnoreCase("GetMediaInfo")) {
                    EventBus.getDefault().post(new MediaInfo(invocation.getOutputMap()));
                }
            }
        }

        @Override
        public void onFailure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            Logger2.debug("zyf", "get action fail " + defaultMsg);
        }
    };

    public ControllerView(Context context) {
        this(context, null);
    }

    public ControllerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ControllerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflating with attach set to true makes the layout's views children of this panel, so
        // initView can find them and initEvent can wire them.
        LayoutInflater.from(context).inflate(R.layout.dialog_controller, this, true);
        initView();
        initEvent();
    }

    private void initEvent() {
        vIvClose.setOnClickListener(this);
        vIvPlay.setOnClickListener(this);
        vIvSoundAdd.setOnClickListener(this);
        vIvSoundSub.setOnClickListener(this);
        vSkProgress.setOnSeekBarChangeListener(this);
    }


    private void initView() {
        vIvClose = (ImageView) findViewById(R.id.close);
        vTvDeviceName = (TextView) findViewById(R.id.device_name);
        vTvMediaName = (TextView) findViewById(R.id.title);
        vIvPlay = (ImageView) findViewById(R.id.play);
        vTvStartTime = (TextView) findViewById(R.id.tv_curtime);
        vTvTotalTime = (TextView) findViewById(R.id.tv_totaltime);
        vTvTotalTime.setText("00:00:00");
        vSkProgress = (SeekBar) findViewById(R.id.progress);
        vIvSoundAdd = (ImageView) findViewById(R.id.volume_add);
        vIvSoundSub = (ImageView) findViewById(R.id.volume_sub);
        mTransportStateView = (TextView) findViewById(R.id.transport_state);
    }

    /**
     * 设置投屏设备名称
     *
     * @param deviceName
     */
    public void setDeviceName(String deviceName) {
        if (vTvDeviceName != null) {
            // A null name is shown as an empty name inside the template rather than as the literal
            // text null.
            if (deviceName == null) {
                deviceName = "";
            }
            vTvDeviceName.setText(String.format("正在\"%s\"上投屏", deviceName));
        }
    }


    /**
     * Called from setVisibility. The registration check and startTimer's null check mean repeated
     * calls add neither a second subscription nor a second poll.
     */
    protected void onStart() {
        Logger2.debug("=====DK", "ControllerView onStart");

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The player may be null when nothing is connected. The poll still runs but does nothing
        // until a DeviceEvent or NameEvent supplies a player.
        mMyMediaPlayer = PlayerManager.getInstance().getPlayer();
        if(mMyMediaPlayer != null) {
            setDeviceName(mMyMediaPlayer.getDeviceName());
        }
        startTimer();
    }

    protected void onStop() {
        Logger2.debug("=====DK", "ControllerView onStop");
        stopTimer();
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // resetAll clears the player and all cached track data, so showing the panel again starts
        // from the waiting state.
        resetAll();
    }


    /**
     * Visibility drives the panel's lifecycle: VISIBLE starts it, and both INVISIBLE and GONE stop
     * and reset it.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if(visibility == VISIBLE) {
            onStart();
        } else {
            onStop();
        }
    }

    @Override
    public void onClick(View v) {
        // Close is handled before the player check so the panel can be hidden even with no player;
        // hiding it runs onStop.
        if(v.getId() == R.id.close){
            setVisibility(GONE);
            return;
        }
        if(mMyMediaPlayer == null)
            return;
        switch (v.getId()) {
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

    private void doVolumeUp() {
        if (mMyMediaPlayer != null) {
            CommonUtils.showMessage(getContext(), "volume");
            EventReporter.reportControllerOperation(getContext(), "VolumeAdd");
            mMyMediaPlayer.volumeUp();
        }
    }

    private void doVolumeDown() {
        if (mMyMediaPlayer != null) {
            CommonUtils.showMessage(getContext(), "volume");
            EventReporter.reportControllerOperation(getContext(), "VolumeSub");
            mMyMediaPlayer.volumeDown();
        }
    }

    /**
     * The button's meaning comes from mCurrentState, the last polled state. PLAYING pauses,
     * PAUSED_PLAYBACK resumes and STOPPED re-pushes the last track. Other states, such as
     * TRANSITIONING, send nothing but still reach the showMessage call and report at the end.
     */
    private void doStartOrStop() {

        if (mMyMediaPlayer != null) {
            if (mCurrentState.compareTo(TransportState.PLAYING) == 0) {
                // For a DLNA player, the poll is stopped and the button disabled until the player
                // answers. Both callbacks restart polling and re-enable the button, so a failure
                // also leaves the panel usable. Remote players get the call without a callback.
                if ((mMyMediaPlayer instanceof DlnaPlayer)) {
                    stopTimer();
                    vIvPlay.setClickable(false);
                    mMyMediaPlayer.pause(new ActionCallback2() {
                        @Override
                        public void onSuccess(ActionInvocation invocation) {
                            startTimer();
                            vIvPlay.setClickable(true);
                        }

                        @Override
                        public void onFailure(ActionInvocation invocation,
                                UpnpResponse operation, String defaultMsg) {
                            startTimer();
                            vIvPlay.setClickable(true);
                        }
                    });
                } else if ((mMyMediaPlayer instanceof RemoteMediaPlayer)) {
                    mMyMediaPlayer.pause();
                }
            } else if (mCurrentState.compareTo(TransportState.PAUSED_PLAYBACK) == 0) {
                if ((mMyMediaPlayer instanceof DlnaPlayer)) {
                    stopTimer();
                    vIvPlay.setClickable(false);
                    mMyMediaPlayer.play(new ActionCallback2() {
                        @Override
                        public void onSuccess(ActionInvocation invocation) {
                            startTimer();
                            vIvPlay.setClickable(true);
                        }

                        @Override
                        public void onFailure(ActionInvocation invocation,
                                UpnpResponse operation, String defaultMsg) {
                            startTimer();
                            vIvPlay.setClickable(true);
                        }
                    });
                } else if ((mMyMediaPlayer instanceof RemoteMediaPlayer)) {
                    mMyMediaPlayer.play();
                }
            } else if (mCurrentState.compareTo(TransportState.STOPPED) == 0) {
                // A remote player isn't restarted from here: it gets an error toast and returns
                // before the showMessage call and report below.
                if ((mMyMediaPlayer instanceof RemoteMediaPlayer)){
                    ToastDialogs.showErrorToast(App.getApplication(), "请重新选择资源推送", 1000);
                    return;
                }
                // Replay needs both the URI and the metadata from the last position report; both
                // are null after a reset or when the player reported none.
                if (mCurrentUri != null && mMetaData != null) {
                    try {
                        // The media type comes from the text after the upnp:class tag. For
                        // example, metadata containing object.item.videoItem.movie yields
                        // video-item-, an audioItem class yields audio-item-, and anything
                        // unmatched stays image-item-.
                        int start = mMetaData.indexOf("<upnp:class>");
                        String upnpClass = mMetaData.substring(start + "<upnp:class>".length());
                        String mediaType = "image-item-";
                        if (upnpClass.startsWith("object.item.videoItem")) {
                            mediaType = "video-item-";
                        } else if (upnpClass.startsWith("object.item.audioItem")) {
                            mediaType = "audio-item-";
                        } else if (upnpClass.startsWith("object.item.online")) {
                            mediaType = "online-item-";
                        }
                        // playMedia gets null for its last two arguments here; the resulting state
                        // reaches the panel through the regular poll.
                        mMyMediaPlayer.playMedia(mCurrentUri, mMetaData, new AvInfo(mediaType), null, null);
                    } catch (Exception e) {

                    }
                }

            }
            CommonUtils.showMessage(App.getApplication(), "stop_or_start");
            EventReporter.reportControllerOperation(getContext(), "Play");
        }
    }

    /**
     * Returns the panel to its idle state: polling stops, the player is dropped, and times,
     * progress, title, state and device texts go back to their placeholders, with the play
     * drawable shown. A later start or device event must supply a new player.
     */
    public void resetAll() {
        stopTimer();
        mMyMediaPlayer = null;
        vSkProgress.setProgress(0);
        vTvStartTime.setText("00:00:00");
        vTvTotalTime.setText("00:00:00");
        mCurrentState = TransportState.TRANSITIONING;
        mTransportStateView.setText("等待推送");
        vTvMediaName.setText("");

        mMetaData = null;
        mCurrentUri = null;
        mProgress = 0;
        vTvDeviceName.setText("未连接播放设备");
        showStopIcon();
    }

    /**
     * Clears the seek flag after three seconds on a separate Timer thread.
     */
    public void startPositionSb() {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                mStopPositionSb = false;
            }
        }, 3000);
    }

    /**
     * showStopIcon shows the play drawable and showStartIcon the stop drawable; setTransportInfo
     * chooses between them by transport state.
     */
    public void showStopIcon() {
        vIvPlay.setImageResource(R.drawable.ic_media_play);
    }

    public void showStartIcon() {
        vIvPlay.setImageResource(R.drawable.ic_media_stop);
    }

    /**
     * Converts a 0–100 seek bar position to a time. With progress 25 and a total time label of
     * 00:04:00 (240 seconds), totalSec is 0.25 × 240 = 60, and the player is asked to seek to the
     * time string for 60 seconds. While the total label still reads 00:00:00, any seek targets
     * zero.
     */
    private void seekTo(int progress) {
        double max = 100;
        if (mMyMediaPlayer != null) {
            // Set before sending, so position updates are ignored until a callback or the timer
            // below clears the flag.
            mStopPositionSb = true;
            double totalSec = progress / max
                    * ModelUtil.fromTimeString(vTvTotalTime.getText().toString());
            String time = ModelUtil.toTimeString((int) totalSec);
            mMyMediaPlayer.seekTo(time, new ActionCallback2() {
                @Override
                public void onSuccess(ActionInvocation invocation) {
                    mStopPositionSb = false;
                }

                @Override
                public void onFailure(ActionInvocation invocation,
                        UpnpResponse operation, String defaultMsg) {
                    mStopPositionSb = false;
                }
            });

            if (mMyMediaPlayer instanceof RemoteMediaPlayer) {
                // seekTo 后 3 秒内不更新进度条
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mStopPositionSb = false;
                    }
                }, 3000);
            }
            CommonUtils.showMessage(getContext(), "position");
            EventReporter.reportControllerOperation(getContext(), "Seek");
        }
    }

    /**
     * Polls at once and then every second on the timer's own thread; a second call while a timer
     * exists does nothing.
     */
    public void startTimer() {
        if (mTimer == null) {
            mTimer = new Timer();
            myTimerTask = new PollTask();
            mTimer.schedule(myTimerTask, 0, 1000);
        }
    }

    /**
     * Cancelling both the task and the timer ends the timer thread. Nulling them lets startTimer
     * create fresh ones, since a cancelled Timer can't be scheduled again.
     */
    public void stopTimer() {
        if (myTimerTask != null) {
            myTimerTask.cancel();
            mTimer.cancel();
            mTimer.purge();
            myTimerTask = null;
            mTimer = null;
        }
    }

    /**
     * Runs off the main thread, so it only issues requests or posts events and never touches
     * views. DLNA players are queried through actionCallback. Remote players expose their latest
     * info in static fields, which are reposted as they are; nothing is posted while a field is
     * null.
     */
    private class PollTask extends TimerTask {
        @Override
        public void run() {
            if (mMyMediaPlayer != null) {
                if ((mMyMediaPlayer instanceof DlnaPlayer)) {
                    mMyMediaPlayer.requestPositionInfo(actionCallback);
                    mMyMediaPlayer.requestTransportInfo(actionCallback);
                } else if ((mMyMediaPlayer instanceof RemoteMediaPlayer)) {
                    if (RemoteMediaPlayer.positionInfo != null) {
                        EventBus.getDefault().post(RemoteMediaPlayer.positionInfo);
                    }
                    if (RemoteMediaPlayer.transportInfo != null) {
                        EventBus.getDefault().post(RemoteMediaPlayer.transportInfo);
                    }
                }
            }
        }
    }

    /**
     * These handlers run on the main thread, which is what lets the setters below write to views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(PositionInfo event) {
        setPositionInfo(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(TransportInfo event) {
        setTransportInfo(event);
    }

    private void setPositionInfo(PositionInfo info) {
        // Position updates are dropped while a seek is pending.
        if (info == null || mStopPositionSb) {
            return;
        }

        vTvStartTime.setText(info.getRelTime());
        vSkProgress.setProgress(info.getElapsedPercent());
        // The total time label also feeds seekTo, so it is reset to zeros when the duration is
        // unknown and rewritten only when the reported text differs.
        if (info.getTrackDuration() == null) {
            vTvTotalTime.setText("00:00:00");
        } else if (!vTvTotalTime.getText().toString()
                .equalsIgnoreCase(info.getTrackDuration())) {
            vTvTotalTime.setText(info.getTrackDuration());
        }
        // Both branches store the reported URI; a null report clears the saved URI, which stops
        // replay from STOPPED.
        String currentUri = info.getTrackURI();
        if (currentUri == null) {
            mCurrentUri = currentUri;
        } else if (!currentUri.equalsIgnoreCase(mCurrentUri)) {
            mCurrentUri = currentUri;
        }
        // The title is re-parsed only when the metadata text changes; it is the text between the
        // dc:title tags, so <dc:title>Song</dc:title> gives Song. A null report clears both the
        // title and the saved metadata.
        String metaData = info.getTrackMetaData();
        if (metaData == null) {
            mMetaData = metaData;
            vTvMediaName.setText("");
        } else if (!metaData.equalsIgnoreCase(mMetaData)) {
            mMetaData = metaData;
            int start = mMetaData.indexOf("<dc:title>");
            if (start != -1) {
                String name = mMetaData.substring(start + "<dc:title>".length(),
                        mMetaData.indexOf("</dc:title>"));
                vTvMediaName.setText(name);
            }
        }
        Logger2.debug("zyf",
                "time " + vTvStartTime.getText() + " " + info.getRelCount() + " "
                        + info.getTrackDurationSeconds() + " " + mCurrentUri + " "
                        + info.getElapsedPercent());
    }

    /**
     * Text and icon change only when the state differs from mCurrentState, so repeated one-second
     * reports of the same state do nothing. States without a branch, such as TRANSITIONING, are
     * stored but leave the text and icon as they were.
     */
    private void setTransportInfo(TransportInfo info) {
        if (info == null) {
            mTransportStateView.setText("等待推送");
            showStartIcon();
        } else {
            TransportState transportState = info.getCurrentTransportState();
            if (transportState.compareTo(mCurrentState) != 0) {
                mCurrentState = transportState;
                if (mCurrentState == TransportState.NO_MEDIA_PRESENT) {
                    mTransportStateView.setText("等待推送");
                    showStartIcon();
                } else if (mCurrentState == TransportState.PLAYING) {
                    mTransportStateView.setText("正在播放");
                    showStartIcon();
                } else if (mCurrentState == TransportState.PAUSED_PLAYBACK) {
                    mTransportStateView.setText("暂停播放");
                    showStopIcon();
                } else if (mCurrentState == TransportState.STOPPED) {
                    mTransportStateView.setText("结束播放");
                    showStopIcon();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.DeviceStateEvent event) {
        Device device = event.getDevice();
        // A disconnect resets the panel only when the device is a media renderer, the current
        // player is a DLNA player, and the device's UDN equals that player's device address; other
        // devices going away are ignored.
        if (!event.getConnected() && DidlUtil.isMediaRenderer(device) && mMyMediaPlayer != null) {
            if("dlna_player".equals(mMyMediaPlayer.getPlayerType())) {
                String liveDeviceAddress = mMyMediaPlayer.getDeviceAddress();
                String offLineDeviceAddress = DidlUtil.getDeviceUdn(device);
                if (liveDeviceAddress != null && liveDeviceAddress.equals(offLineDeviceAddress)) {
                    resetAll();
                }
            }
        }

    }

    /**
     * Any ShowEvent clears the panel.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ShowEvent event) {
        resetAll();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.DeviceEvent event) {

        // Device and name events both refetch the player from PlayerManager and refresh the device
        // name; a null result replaces the current player but leaves the name text unchanged.
        mMyMediaPlayer = PlayerManager.getInstance().getPlayer();

        if (mMyMediaPlayer != null) {
            setDeviceName(mMyMediaPlayer.getDeviceName());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.NameEvent event) {
        mMyMediaPlayer = PlayerManager.getInstance().getPlayer();

        if (mMyMediaPlayer != null) {
            setDeviceName(mMyMediaPlayer.getDeviceName());
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are recorded, so setProgress calls from polling don't change the seek
        // target.
        if (fromUser) {
            mProgress = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Logger2.debug("=====DK", "onStartTrackingTouch");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The seek is sent once, when the drag ends, using the last dragged value; a touch without
        // movement reuses the previous mProgress.
        Logger2.debug("=====DK", "onStopTrackingTouch");
        seekTo(mProgress);
    }

}
