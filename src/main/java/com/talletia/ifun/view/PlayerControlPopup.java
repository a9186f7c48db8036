/*
 * Floating control panel for a DLNA player: it shows the position, the total length and a seek
 * bar, and forwards button presses to the player that PlayerManager currently holds. A Timer
 * started by startUpdates posts an event every second. refreshProgress reads the player's
 * position, while updateDuration, requestDuration and DurationTask fill in the total length,
 * either from media info or fetched in the background. Positions and the seek bar are in
 * milliseconds and are converted to and from time strings via ModelUtil. userSeeking keeps polling
 * from overwriting the bar while the user drags, and lastUpdateTime protects a just-changed play
 * icon for one second.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talletia.Player.DlnaPlayer;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.base.utils.MediaUtils;
import com.talletia.util.CommonUtils;
import com.talletia.util.MediaTimeInfo;

import java.util.Timer;
import java.util.TimerTask;

import org.jupnp.model.ModelUtil;
import org.jupnp.support.model.TransportState;

@Deprecated
public class PlayerControlPopup extends PopupWindow implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * True from startUpdates until stopUpdates.
     */
    public boolean running;

    private Context context;

    /**
     * While true, refreshProgress leaves the seek bar and time label alone. It is set by a user
     * drag and cleared only by the clearSeeking timer.
     */
    private boolean userSeeking;

    private ImageView volumeDownButton;
    private ImageView volumeUpButton;

    private ImageView playButton;
    private ImageView backwardButton;
    private ImageView forwardButton;

    private ImageView closeButton;

    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private UpdateTask updateTask;
    private Timer timer;
    /**
     * Total length in milliseconds; it also serves as the seek bar maximum.
     */
    private int duration;
    /**
     * Current position in milliseconds, taken either from the player or from the user's drag.
     */
    private int position;
    /**
     * Time of the last icon change requested with updateTime true. refreshProgress leaves the icon
     * alone until a second after it.
     */
    private long lastUpdateTime;
    private TransportState transportState;

    /**
     * Player last fetched from PlayerManager; dlnaPlayer is the same object cast once its type is
     * "dlna_player".
     */
    private MyMediaPlayer mediaPlayer;
    private DlnaPlayer dlnaPlayer;

    public PlayerControlPopup(Context context) {
        this.context = context;
        initViews();
    }

    private void initViews() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.controller_win_new, null);

        currentTimeView = (TextView) contentView.findViewById(R.id.tv_curtime);
        totalTimeView = (TextView) contentView.findViewById(R.id.tv_totaltime);

        progressBar = (SeekBar) contentView.findViewById(R.id.progress);
        playButton = (ImageView) contentView.findViewById(R.id.play);
        volumeUpButton = (ImageView) contentView.findViewById(R.id.volume_add);
        volumeDownButton = (ImageView) contentView.findViewById(R.id.volume_sub);
        backwardButton = (ImageView) contentView.findViewById(R.id.backward);
        forwardButton = (ImageView) contentView.findViewById(R.id.forward);
        closeButton = (ImageView) contentView.findViewById(R.id.close);

        progressBar.setOnSeekBarChangeListener(this);
        playButton.setOnClickListener(this);
        volumeUpButton.setOnClickListener(this);
        volumeDownButton.setOnClickListener(this);
        backwardButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        setContentView(contentView);
        setBackgroundDrawable(new BitmapDrawable());
        // Width is 325 dp converted to pixels; height follows the inflated layout.
        setWidth(com.talletia.ifun.base.utils.CommonUtils.dpToPx(context, 325.0F));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(false);
    }

    public void reset() {
        // Stops polling and drops both player references, then zeroes the seek bar and both time
        // labels.
        stopUpdates();
        mediaPlayer = null;
        dlnaPlayer = null;

        this.progressBar.setProgress(0);
        this.currentTimeView.setText("00:00:00");
        this.totalTimeView.setText("00:00:00");
    }

    public void clearSeeking() {
        // Each call makes its own Timer, so polling of the seek bar resumes three seconds after
        // the call rather than at once.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                userSeeking = false;
            }
        }, 3000);

    }

    public void togglePlayback() {
        // Needs dlnaPlayer already set by a poll, reattach or click. PLAYING pauses and
        // PAUSED_PLAYBACK resumes; any other state does nothing.
        this.transportState = dlnaPlayer.getTransportState();

        if (transportState == TransportState.PLAYING) {
            dlnaPlayer.pause();
        } else if (transportState == TransportState.PAUSED_PLAYBACK) {
            dlnaPlayer.play();
        }
    }

    /**
     * With updateTime true, it stamps lastUpdateTime so the next second of polling keeps this
     * icon.
     */
    public void showPlayButton(boolean updateTime) {
        this.playButton.setImageResource(R.drawable.ic_play);
        if (updateTime) {
            lastUpdateTime = System.currentTimeMillis();
        }
    }

    public void showPauseButton(boolean updateTime) {
        this.playButton.setImageResource(R.drawable.ic_pause);
        if (updateTime) {
            lastUpdateTime = System.currentTimeMillis();
        }
    }

    /**
     * Returns true only when both the polled position and the known duration are zero, meaning the
     * length still needs loading. With no player, or a non-DLNA player, it stops polling and
     * returns false. While the user seeks, it does nothing and returns false.
     */
    public boolean refreshProgress() {
        boolean needUpdateDuration = false;
        if (!userSeeking) {
            mediaPlayer = PlayerManager.getInstance().getPlayer();
            if (mediaPlayer != null && mediaPlayer.getPlayerType().equals("dlna_player")) {
                dlnaPlayer = (DlnaPlayer) PlayerManager.getInstance().getPlayer();
            } else {
                stopUpdates();
                return false;
            }

            String currentTime = dlnaPlayer.getPositionTime();
            // The cast binds before the multiply, so seconds become milliseconds: "00:01:30" gives
            // 90 and then 90000.
            position = (int) ModelUtil.fromTimeString(currentTime) * 1000;
            if (position == 0 && duration == 0) {
                needUpdateDuration = true;
            }

            // positions of five hours or more are not shown
            if (position < 18000000 && !userSeeking) {
                this.progressBar.setProgress(position);
                this.currentTimeView.setText(currentTime);
            }

            // For one second after a stamped icon change, the icon is not synced from the player.
            if (System.currentTimeMillis() - lastUpdateTime > 1000) {
                if (dlnaPlayer.isPlaying()) {
                    showPauseButton(false);
                } else {
                    showPlayButton(false);
                }
            }
        }
        return needUpdateDuration;
    }

    public void reattachPlayer() {
        // Checks the type of the player cached by the last poll or click, then takes the current
        // one from PlayerManager and asks it to refresh its media info.
        if (mediaPlayer != null && mediaPlayer.getPlayerType().equals("dlna_player")) {
            dlnaPlayer = (DlnaPlayer) PlayerManager.getInstance().getPlayer();
            dlnaPlayer.refreshMediaInfo();
        }
    }

    public void updateDuration() {
        // Sets the duration, the seek bar maximum and the total label together. readDuration may
        // return 0 and start a background fetch, which sets all three again when it finishes.
        this.duration = readDuration();
        this.progressBar.setMax(this.duration);
        this.totalTimeView.setText(ModelUtil.toTimeString(this.duration / 1000));
    }

    private int readDuration() {
        // A null media state yields 0 and starts no fetch.
        MediaTimeInfo mediaTimeInfo = dlnaPlayer.getMediaState();
        if (mediaTimeInfo == null) {
            return 0;
        }
        long duration = 0;
        try {
            // Converts seconds to milliseconds. A string that cannot be parsed is logged and
            // leaves 0.
            duration = (int) ModelUtil.fromTimeString(mediaTimeInfo.getTime()) * 1000;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // With no length from the media info, the title is passed to requestDuration as the URI. 0
        // is returned until that fetch completes.
        if (duration == 0 && mediaTimeInfo.getTitle() != null) {
            requestDuration(mediaTimeInfo.getTitle());
        }
        return (int) duration;
    }

    public void loadDuration() {
        // Fetches the length for the URI the DLNA player is playing. It does nothing before a
        // player is attached.
        if(dlnaPlayer != null)
            requestDuration(dlnaPlayer.currentUri);
    }

    public void requestDuration(String uri) {
        if (uri != null) {
            // Each call starts a new DurationTask. Its result overwrites the duration, the seek
            // bar maximum and the total label.
            new DurationTask().execute(uri);
        }
    }

    @Override
    public void onClick(View v) {
        // Close is handled before the player lookup, so the popup can be dismissed even when there
        // is no DLNA player.
        if (v.getId() == R.id.close) {
            if (isShowing()) {
                dismiss();
            }
            return;
        }

        // Every other button fetches the player again and is ignored unless that player's type is
        // "dlna_player".
        mediaPlayer = PlayerManager.getInstance().getPlayer();
        if (mediaPlayer != null && mediaPlayer.getPlayerType().equals("dlna_player")) {
            dlnaPlayer = (DlnaPlayer) PlayerManager.getInstance().getPlayer();
        } else {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                playOrPause();
                break;
            case R.id.volume_add:
                volumeUp();
                break;
            case R.id.volume_sub:
                volumeDown();
                break;
            case R.id.backward:
                playPrevious();
                break;
            case R.id.forward:
                playNext();
                break;
        }
    }

    /**
     * Asks the player to refresh its transport info and shows the "stop_or_start" message.
     */
    private void playOrPause() {
        if (dlnaPlayer != null) {
            dlnaPlayer.refreshTransportInfo();
            CommonUtils.showMessage(this.context, "stop_or_start");
        }
    }

    /**
     * Each handler from here on checks dlnaPlayer, sends one command to the player and shows a
     * short message named by a key string.
     */
    private void playPrevious() {
        if (dlnaPlayer != null) {
            dlnaPlayer.playPreviousInPlaylist();
            CommonUtils.showMessage(this.context, "last");
        }
    }

    private void playNext() {
        if (dlnaPlayer != null) {
            dlnaPlayer.playNextInPlaylist();
            CommonUtils.showMessage(this.context, "next");
        }
    }

    private void volumeUp() {
        if (dlnaPlayer != null) {
            CommonUtils.showMessage(this.context, "volume");
            dlnaPlayer.volumeUp();
        }
    }

    private void volumeDown() {
        if (dlnaPlayer != null) {
            CommonUtils.showMessage(this.context, "volume");
            dlnaPlayer.volumeDown();
        }
    }

    private void seekToPosition() {
        if (dlnaPlayer != null) {
            // Position is in milliseconds and is cut to whole seconds before formatting, so a drag
            // to 95500 seeks to 95 seconds.
            dlnaPlayer.seekTo(ModelUtil.toTimeString((long) (this.position / 1000)));
            CommonUtils.showMessage(this.context, "position");
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        Logger2.debug("=====DK", "onProgressChanged --- progress: " + progress + " fromUser: " + fromUser);
        // setProgress calls from refreshProgress also fire this callback with fromUser false; only
        // user drags change position.
        if (fromUser) {
            userSeeking = true;
            this.position = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {
        Logger2.debug("=====DK", "onStartTrackingTouch");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {
        Logger2.debug("=====DK", "onStopTrackingTouch");
        // The seek is sent once, when the finger lifts, using the last dragged position.
        seekToPosition();
    }

    public void startUpdates() {
        // The timer check stops repeated calls from starting a second timer. The first tick runs
        // immediately, then one follows every second.
        if (timer == null) {
            timer = new Timer();
            updateTask = new UpdateTask();
            timer.schedule(updateTask, 0, 1000);
            running = true;
        }
    }

    public void stopUpdates() {
        this.running = false;
        // Nulling both lets startUpdates create them anew. When nothing is running, this only
        // clears running.
        if (updateTask != null) {
            updateTask.cancel();
            timer.cancel();
            timer.purge();
            updateTask = null;
            timer = null;
        }
    }

    public class UpdateTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread and only posts a PrevEvent to the default EventBus.
            org.greenrobot.eventbus.EventBus.getDefault().post(new EventMessage.PrevEvent());
        }
    }

    /**
     * doInBackground fetches the length text off the UI thread via MediaUtils. onPostExecute
     * parses it and applies it to the views.
     */
    class DurationTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return fetchDurationText(params);
        }

        @Override
        protected void onPostExecute(String result) {
            applyDuration(result);
        }

        protected void applyDuration(String durationText) {
            int duration = 0;
            try {
                // Null or non-integer text becomes 0. The value is read as milliseconds, so
                // "125000" shows a total of 125 seconds.
                duration = Integer.parseInt(durationText);

            } catch (Exception e) {
                duration = 0;
            }

            PlayerControlPopup.this.duration = duration;
            progressBar.setMax(duration);
            totalTimeView.setText(ModelUtil.toTimeString(duration / 1000));
        }

        protected String fetchDurationText(String... params) {
            // Zeroes the duration before the fetch. A null URI yields "0".
            PlayerControlPopup.this.duration = 0;
            return params[0] != null ? MediaUtils.getDuration(params[0]) : "0";
        }
    }

}
