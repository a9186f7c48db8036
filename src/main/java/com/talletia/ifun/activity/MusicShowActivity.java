/*
 * Controls music playback either on the phone, through PlayerService intents that carry MSG,
 * position and msec extras, or on a network renderer through a DlnaPlayer, called casting here.
 * onCreate copies the chosen list into the static playlist and currentIndex, and StartupRunnable
 * starts the track locally after 100 ms. Handing over to a renderer stops local playback and,
 * through resumeAfterSeek, posts message 25 after a delay; MusicShowHandler then casts the current
 * track and ProgressRunnable polls the renderer's position every second. The tab button hands
 * playback back to the phone with the bar's position as the seek offset. A monitor thread turns
 * the disk image while music plays, and a broadcast receiver refreshes the renderer names and the
 * title.
 */
package com.talletia.ifun.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.Player.DlnaPlayer;
import com.talletia.device.DeviceManager;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.R;
import com.talletia.ifun.adapter.DeviceListAdapter;
import com.talletia.ifun.adapter.PlaylistAdapter2;
import com.talletia.ifun.server.PlayerService;
import com.talletia.server.MediaServerManager;
import com.talletia.util.ChosenMediaInfo;
import com.talletia.util.DidlUtil;
import com.talletia.util.SimpleMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.Device;
import org.jupnp.support.model.TransportState;

/**
 * This activity is to control media playing
 */
public class MusicShowActivity extends Activity implements View.OnClickListener
{
    /**
     * Static so the nested listeners and runnables can reach it directly; initViews sets it and
     * destroyObjects nulls it.
     */
    public static SeekBar progressBar = null;

    /**
     * Index of the current track, shared by the nested classes and sent to PlayerService as
     * position; the skip paths keep it within the list.
     */
    public static int currentIndex = 0;

    /**
     * Static copy of the chosen list, refilled in onCreate; playNext and playPrevious take their
     * bounds from it, while titles come from mediaList, which holds the same entries.
     */
    public static List<SimpleMediaInfo> playlist = new ArrayList<SimpleMediaInfo>();

    private int MSG_PLAY = 1;

    /**
     * Sent both to pause and to resume, so it works as a toggle once playback has started.
     */
    private int MSG_PAUSE = 2;

    private String currentTitle;

    List<SimpleMediaInfo> mediaList;

    private ListView deviceListView;

    private PlaylistAdapter2 playlistAdapter;

    private View backView;

    private RelativeLayout menuView;

    private RelativeLayout startView;

    private View startText;

    private View stopText;

    private RelativeLayout leftView;

    private RelativeLayout rightView;

    private View playlistView;

    TextView titleText;

    private RelativeLayout controlPanel;

    private RelativeLayout topBar;

    private RelativeLayout backgroundView;

    private RelativeLayout restartView;

    RelativeLayout tabView;

    ImageView diskImage;

    ImageView beautyImage;

    List<Device> dmrDevices;

    List<String> deviceNames;

    Map<String, Boolean> deviceSelection;

    boolean playing;

    /**
     * True when the next local play must send MSG_PLAY instead of toggling; onCreate and
     * stopPlayback set it.
     */
    boolean needsStart;

    PopupWindow popupWindow;

    Dialog menuDialog;

    private ChosenMediaInfo chosenInfo;

    DeviceListAdapter deviceAdapter;

    float startX;

    float startY;

    String currentUri;

    String currentMetaData;

    // seek position in seekbar
    private int seekPosition;

    boolean isVolumeUp;

    /**
     * Read by the monitor thread's loop; volatile makes a false written on the UI thread visible
     * there.
     */
    volatile boolean monitoring;

    Thread monitorThread;

    List<String> pathList;

    DlnaPlayer dlnaController;

    TransportState transportState;

    int sequenceIndex = 0;

    int retryCount = 0;

    /**
     * Set by the casting skip paths and cleared when message 25 is handled.
     */
    boolean isSkipping = false;

    int pendingCount = 0;

    /**
     * True from resumeAfterSeek until the tab button hands back to the phone; the controls check
     * it to choose between the renderer and PlayerService.
     */
    boolean isCasting = false;

    // whether progress tracking has been started
    boolean progressTracking = false;

    /**
     * initViews sets it to an empty string, which selects the 2000 ms delay in resumeAfterSeek.
     */
    String deviceModel;

    @SuppressLint("HandlerLeak")
    Handler handler = new MusicShowHandler(this);

    private Runnable startupRunnable = new StartupRunnable(this);

    /**
     * init view
     */
    private void initViews()
    {
        this.deviceModel = "";
        pathList = new ArrayList<String>();
        startX = 0;
        startY = 0;
        backView = findViewById(R.id.back);
        menuView = (RelativeLayout) findViewById(R.id.menu);
        startView = (RelativeLayout) findViewById(R.id.rl_start);
        startText = findViewById(R.id.c_start);
        stopText = findViewById(R.id.c_stop);
        restartView = (RelativeLayout) findViewById(R.id.restart);
        leftView = (RelativeLayout) findViewById(R.id.left);
        rightView = (RelativeLayout) findViewById(R.id.right);
        playlistView = findViewById(R.id.musiclist);
        controlPanel = (RelativeLayout) findViewById(R.id.control);
        topBar = (RelativeLayout) findViewById(R.id.rl_top);
        backgroundView = (RelativeLayout) findViewById(R.id.music_bg);
        progressBar = (SeekBar) findViewById(R.id.m_seekbar);
        titleText = (TextView) findViewById(R.id.title);
        tabView = (RelativeLayout) findViewById(R.id.tab);
        titleText.setText(currentTitle);
        diskImage = (ImageView) findViewById(R.id.disk);
        beautyImage = (ImageView) findViewById(R.id.beauty);

        backView.setOnClickListener(this);
        menuView.setOnClickListener(this);
        startView.setOnClickListener(this);
        restartView.setOnClickListener(this);
        leftView.setOnClickListener(this);
        rightView.setOnClickListener(this);
        playlistView.setOnClickListener(this);
        tabView.setOnClickListener(this);
        progressBar
                .setOnSeekBarChangeListener(new SeekBarChangeListener(this));

        // When a local player already exists, the bar starts at its duration and current position.
        if (PlayerService.mediaPlayer != null)
        {
            progressBar.setMax(PlayerService.mediaPlayer.getDuration());
            progressBar.setProgress(PlayerService.mediaPlayer
                    .getCurrentPosition());
        }

        // init device selection status as false
        initDeviceSelection();

        // init adapter for device name list
        deviceAdapter = new DeviceListAdapter(MusicShowActivity.this,
                deviceNames);
        // init adapter for playlist
        playlistAdapter = new PlaylistAdapter2(playlist,
                MusicShowActivity.this, currentIndex);
    }

    /**
     * Leaves exactly one name set to true; devices with the same display name share one map entry,
     * so they show as selected together.
     */
    private void markDeviceSelected(int position)
    {
        // initialize the HashMap and make sure all devices status are
        // false, then set the chosen device to true
        initDeviceSelection();
        MusicShowActivity.this.deviceSelection.put(deviceNames.get(position),
                true);
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Each call ends the previous monitor thread; setting the flag starts a new thread running
     * monitorRunnable.
     */
    private void setMonitoring(Boolean b)
    {
        monitoring = b;
        if (monitorThread != null)
        {
            // The interrupt makes the old thread's sleep throw, so that thread returns at its next
            // pause.
            monitorThread.interrupt();
            monitorThread = null;
        }
        if (b)
        {
            monitorThread = new Thread(monitorRunnable);
            monitorThread.start();
        }
    }

    /**
     * Rebuilds the names in place and index for index with dmrDevices, so a list position picks
     * the same device in DeviceItemClickListener; the device adapter holds this same list object.
     */
    final void refreshDeviceNames()
    {
        // clear previous device name list
        if (deviceNames.size() > 0)
        {
            deviceNames.clear();
        }
        // update and convert device map to list
        for (int i = 0; i < dmrDevices.size(); i++)
        {
            deviceNames.add(i, DidlUtil.getDeviceDisplayName(dmrDevices.get(i)));
        }
    }

    /**
     * Each command is a startService intent with the command, the current index and the seek
     * offset; the offset is reset after use, so only the command sent right after setting it
     * carries a non-zero value.
     */
    private void sendPlayerMessage(int what)
    {
        // send the command to the player service
        Intent intent = new Intent();
        intent.putExtra("MSG", what);
        intent.putExtra("position", MusicShowActivity.currentIndex);
        intent.putExtra("msec", seekPosition);
        // reset seekbar for player service usage
        seekPosition = 0;
        intent.setClass(MusicShowActivity.this, PlayerService.class);
        startService(intent);
    }

    /**
     * each time in the initiate directive of HashMap, add all device name here
     * into HashMap and set them to be FALSE meaning that none of these is
     * chosen at that time.
     */
    private void initDeviceSelection()
    {
        if (deviceSelection == null)
        {
            deviceSelection = new HashMap<String, Boolean>();
        }
        for (int i = 0; i < deviceNames.size(); i++)
        {
            deviceSelection.put(deviceNames.get(i), false);
        }
    }

    /**
     * An index past the end is ignored; otherwise the track's URI and metadata go to the renderer
     * and the title is updated.
     */
    final void playItem(int index)
    {
        if (index < mediaList.size())
        {
            // get media uri
            this.currentUri = mediaList.get(index).getUri();
            this.currentMetaData = mediaList.get(index).getMetaData();
            this.titleText.setText(mediaList.get(index).getName());
            this.dlnaController.playMedia(this.currentUri, this.currentMetaData, null, null, null);
        }
    }

    /**
     * set all objects to null pointer
     */
    @SuppressLint("NewApi")
    private void destroyObjects()
    {
        unregisterReceiver(this.dlnaReceiver);
        this.uiHandler.removeCallbacksAndMessages(null);
        Intent intent = new Intent();
        intent.setClass(this.getApplicationContext(), PlayerService.class);
        stopService(intent);
        this.monitoring = false;
        this.handler.removeCallbacksAndMessages(null);
        this.handler = null;
        diskImage.setBackground(null);
        beautyImage.setBackground(null);
        topBar.setBackground(null);
        backgroundView.setBackground(null);
        backView.setBackground(null);
        menuView.setBackground(null);
        startView.setBackground(null);
        controlPanel.setBackground(null);
        tabView.setBackground(null);
        playlistView.setBackground(null);
        leftView.setBackground(null);
        rightView.setBackground(null);
        this.rightView = null;
        this.leftView = null;
        this.playlistView = null;
        this.tabView = null;
        this.controlPanel = null;
        this.startView = null;
        this.backView = null;
        this.menuView = null;
        this.diskImage = null;
        this.beautyImage = null;
        this.topBar = null;
        this.backgroundView = null;
        MusicShowActivity.progressBar = null;
        this.deviceAdapter = null;
        this.playlistAdapter = null;
        this.dmrDevices = null;
        this.deviceSelection = null;
        this.deviceNames = null;
        this.pathList = null;
        System.gc();
    }

    /**
     * The dialog is built once and reused; the renderer check runs on every call, so with no
     * renderers a toast appears instead of the dialog.
     */
    final void showMenuDialog()
    {
        if (menuDialog == null)
        {
            // update device list when there are new devices joining the DLNA
            // group
            LayoutInflater inflater = LayoutInflater
                    .from(MusicShowActivity.this);
            View v = inflater.inflate(R.layout.menudialog, null);
            TextView updateDevice = (TextView) v
                    .findViewById(R.id.tv_updateDevice);
            updateDevice.setOnClickListener(new UpdateDeviceClickListener(
                    this, updateDevice));
            // init adapter for device name list
            deviceListView = (ListView) v.findViewById(R.id.lv_dmr);
            // set divider height as 0 to make background cleaner
            deviceListView.setDividerHeight(0);
            deviceListView.setAdapter(deviceAdapter);
            deviceListView
                    .setOnItemClickListener(new DeviceItemClickListener(this));
            // semi-transparent dialog
            menuDialog = new Dialog(MusicShowActivity.this,
                    R.style.new_dialog);
            menuDialog.setContentView(v);
            Window dlgWindow = menuDialog.getWindow();
            WindowManager.LayoutParams lpx = dlgWindow.getAttributes();
            lpx.alpha = 0.8f;
            dlgWindow.setAttributes(lpx);
            // init open animation
            dlgWindow
                    .setWindowAnimations(R.style.mydialogwindow_anim_style);
        }
        // show menu dialog
        if (dmrDevices.size() == 0)
        {
            Toast no_dlna = Toast.makeText(getApplicationContext(),
                    "没有可用的远程播放设备", Toast.LENGTH_SHORT);
            no_dlna.setGravity(Gravity.CENTER, 0, 0);
            no_dlna.show();
        }
        else
        {
            menuDialog.show();
        }
    }

    /**
     * Before the first start it sends MSG_PLAY; after that it sends MSG_PAUSE both to pause and to
     * resume, flipping playing and the labels.
     */
    private void togglePlayPause()
    {
        if (needsStart)
        {
            sendPlayerMessage(this.MSG_PLAY);
            needsStart = false;
            this.showPlayingState();
            playing = true;
        }
        else
        {
            if (playing)
            {
                this.showPausedState();
                sendPlayerMessage(this.MSG_PAUSE);
                playing = false;
            }
            else
            {
                this.showPlayingState();
                sendPlayerMessage(this.MSG_PAUSE);
                playing = true;
            }
        }
    }

    /**
     * Stops the service outright, so needsStart is set and the next play sends MSG_PLAY again;
     * setMax(0) empties the bar.
     */
    final void stopPlayback()
    {
        this.showPausedState();
        playing = false;
        progressBar.setMax(0);
        Intent it = new Intent();
        it.setClass(MusicShowActivity.this, PlayerService.class);
        stopService(it);
        needsStart = true;
    }

    private void startPlayback()
    {
        sendPlayerMessage(this.MSG_PLAY);
        playing = true;
        this.showPlayingState();
    }

    /**
     * The popup is created on first use; the adapter is refreshed on every opening so the
     * highlight follows currentIndex.
     */
    private void showPlaylistPopup()
    {
        if (popupWindow == null)
        {
            createPlaylistPopup();
        }
        refreshPlaylistAdapter();
        // show popupwindow menu
        popupWindow.showAsDropDown(controlPanel, 0, 0);
    }

    final void refreshPlaylistAdapter()
    {
        playlistAdapter.setCurrentIndex(currentIndex);
        playlistAdapter.notifyDataSetChanged();
    }

    private void createPlaylistPopup()
    {
        LayoutInflater inflater = (LayoutInflater) MusicShowActivity.this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.musiclist, null);
        ListView playlistListView = (ListView) v.findViewById(R.id.listView);
        // init adapter for display music list
        playlistListView.setAdapter(playlistAdapter);
        playlistListView
                .setOnItemClickListener(new PlaylistItemClickListener(this));
        DisplayMetrics dm = new DisplayMetrics();
        MusicShowActivity.this.getWindowManager().getDefaultDisplay()
                .getMetrics(dm);

        int max_height = dm.heightPixels;
        // scroll to specific position
        playlistListView.setSelectionFromTop(currentIndex, 0);
        // set height to be half of phone screen
        popupWindow = new PopupWindow(v, WindowManager.LayoutParams.MATCH_PARENT,
                max_height / 2);
        // init open animation
        popupWindow
                .setAnimationStyle(R.style.AnimationFade);
        // make pop menu outside clickable
        popupWindow.setFocusable(true);
        // set pop menu background
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * Plays playlist[currentIndex] through the service and takes the title from mediaList at the
     * same index.
     */
    final void playCurrentTrack()
    {
        // start music playing
        sendPlayerMessage(this.MSG_PLAY);
        needsStart = false;
        this.titleText.setText(mediaList.get(currentIndex).getName());
        this.showPlayingState();
        playing = true;
    }

    /**
     * With 5 tracks at index 4, the increment gives 5, the toast shows and the index returns to 4
     * without playing anything.
     */
    private void playNext()
    {
        currentIndex++;
        // reach playlist's end
        if (currentIndex >= playlist.size())
        {
            Toast.makeText(MusicShowActivity.this, "已到最后一首歌曲",
                    Toast.LENGTH_SHORT).show();
            currentIndex = playlist.size() - 1;
        }
        else
        {
            // reset seekbar position
            progressBar.setProgress(0);
            // start music playing
            sendPlayerMessage(this.MSG_PLAY);
            needsStart = false;

            this.titleText.setText(mediaList.get(currentIndex).getName());
            playing = true;
            this.showPlayingState();
        }
    }

    /**
     * At index 0 the decrement gives -1, the toast shows and the index returns to 0 without
     * playing anything.
     */
    private void playPrevious()
    {
        currentIndex--;
        // reach playlist's beginning
        if (currentIndex < 0)
        {
            Toast.makeText(MusicShowActivity.this, "已到第一首歌曲",
                    Toast.LENGTH_SHORT).show();
            currentIndex = 0;
        }
        else
        {
            // reset seekbar position
            progressBar.setProgress(0);
            // start music playing
            sendPlayerMessage(this.MSG_PLAY);
            needsStart = false;

            this.titleText.setText(mediaList.get(currentIndex).getName());
            playing = true;
            this.showPlayingState();
        }
    }

    /**
     * Marks the session as casting, stops the renderer and posts message 25 (replacing a pending
     * one) after a delay: 5000 ms when deviceModel contains the listed model name, 2000 ms otherwise.
     */
    final void resumeAfterSeek()
    {
        isCasting = true;
        dlnaController.stop();
        // Removing any pending message first means a quick run of skips ends in a single cast, for
        // the last index chosen.
        this.handler.removeMessages(25);
        if (this.deviceModel.contains("小米盒子"))
        {
            this.handler.sendEmptyMessageDelayed(25, 5000);
        }
        else
        {
            this.handler.sendEmptyMessageDelayed(25, 2000);
        }
    }

    /**
     * The bar's maximum is the track's duration string in seconds times 1000; for example
     * "0:03:30" gives 210 s and a maximum of 210000, the same scale ProgressRunnable uses.
     */
    final void startProgressTracking()
    {
        // stop previous progress updates
        uiHandler.removeCallbacks(progressRunnable);
        progressTracking = true;
        long seconds = ModelUtil.fromTimeString(mediaList.get(currentIndex)
                .getDuration());
        progressBar.setMax(((int) seconds) * 1000);
        uiHandler.post(progressRunnable);
    }

    /**
     * Swaps the labels only when they show the other state, and stops the disk rotation.
     */
    final void showPausedState()
    {
        if (startText.getVisibility() == View.GONE)
        {
            startText.setVisibility(View.VISIBLE);
            stopText.setVisibility(View.GONE);
        }
        if (monitoring)
        {
            setMonitoring(false);
        }
    }

    final void showPlayingState()
    {
        if (startText.getVisibility() == View.VISIBLE)
        {
            startText.setVisibility(View.GONE);
            stopText.setVisibility(View.VISIBLE);
        }
        if (!monitoring)
        {
            setMonitoring(true);
        }
    }

    /**
     * Created with the activity on the main thread; it runs the progress polling and the rotation
     * steps posted from the monitor thread.
     */
    Handler uiHandler = new Handler();

    Runnable progressRunnable = new ProgressRunnable(this);

    Runnable monitorRunnable = new MonitorRunnable(this);

    BroadcastReceiver dlnaReceiver = new DlnaReceiver(this);

    /**
     * onclick method
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        // 判断触发的组件
        {
            case R.id.back:
            { // 返回
                stopPlayback();
                finish();
                break;
            }
            case R.id.menu:
            {
                showMenuDialog();
                break;
            }
            // While casting, the renderer is paused or resumed directly and only the flag flips;
            // the labels stay as they are.
            case R.id.rl_start:
            {
                if (!isCasting)
                {
                    togglePlayPause();
                }
                else
                {
                    if (playing) dlnaController.pause(); else dlnaController.play();
                    playing = !playing;
                }
                break;
            }
            case R.id.restart:
            {
                if (!isCasting)
                {
                    stopPlayback();
                }
                else
                {
                    dlnaController.stop();
                }
                break;
            }
            case R.id.left:
            {
                if (!isCasting)
                {
                    playPrevious();
                }
                else
                {
                    // Casting skips only move the index and let message 25 cast it; at index 0 the
                    // toast shows and nothing changes.
                    if (currentIndex > 0)
                    {
                        currentIndex--;
                        progressBar.setProgress(0);
                        isSkipping = true;
                        resumeAfterSeek();
                    }
                    else
                    {
                        Toast.makeText(MusicShowActivity.this, "已经到了第一首音乐了",
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                break;
            }
            // With no renderer chosen yet, it opens the device dialog. When playing locally, it
            // stops the service and schedules the cast; when casting, it stops the renderer and
            // restarts the phone player at the bar's position.
            case R.id.tab:
            {
                if (dlnaController == null)
                {
                    showMenuDialog();
                }
                else if (!isCasting)
                {
                    progressBar.setProgress(0);
                    isSkipping = true;
                    stopPlayback();
                    resumeAfterSeek();
                }
                else
                {
                    uiHandler.removeCallbacks(progressRunnable);
                    isCasting = false;
                    dlnaController.stop();
                    // get current progress bar position
                    seekPosition = progressBar.getProgress();
                    needsStart = false;
                    startPlayback();
                }
                break;
            }
            case R.id.right:
            {
                if (!isCasting)
                {
                    playNext();
                }
                else
                {
                    // The bound is mediaList.size() - 1, so with 5 tracks skipping forward works
                    // up to index 4.
                    if (currentIndex < mediaList.size() - 1)
                    {
                        currentIndex++;
                        progressBar.setProgress(0);
                        isSkipping = true;
                        resumeAfterSeek();
                    }
                    else
                    {
                        Toast.makeText(MusicShowActivity.this, "已经到了最后一首音乐了",
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                break;
            }
            case R.id.musiclist:
            {
                // Toggles the popup: a visible one is dismissed, otherwise it is created if needed
                // and shown.
                if (popupWindow != null)
                {
                    if (popupWindow.isShowing())
                    {
                        popupWindow.dismiss();
                    }
                    else
                    {
                        showPlaylistPopup();
                    }
                }
                else
                {
                    showPlaylistPopup();
                }
                break;
            }
        }
    }

    /**
     * Activity on create method
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.musicshow);
        this.uiHandler.removeCallbacks(progressRunnable);
        // The starting intent must carry a ChosenMediaInfo under ChosenInfo whose position indexes
        // its list.
        this.chosenInfo = (ChosenMediaInfo) this.getIntent()
                .getSerializableExtra("ChosenInfo");
        MusicShowActivity.currentIndex = this.chosenInfo.getPosition();
        this.mediaList = this.chosenInfo.getSimpleList();
        playlist.clear();
        playlist.addAll(mediaList);
        this.currentUri = mediaList.get(MusicShowActivity.currentIndex)
                .getUri();
        this.currentTitle = mediaList.get(MusicShowActivity.currentIndex)
                .getName();
        // dlna init
        dlnaController = PlayerManager.getInstance().isDlnaPlayer()
                ? (DlnaPlayer) PlayerManager.getInstance().getPlayer() : null;
        dmrDevices = DeviceManager.getInstance().getRenderers();
        deviceNames = new ArrayList<String>();
        // Names must exist before initViews, which builds the selection map and the adapter from
        // them.
        refreshDeviceNames();
        IntentFilter intentFilter = new IntentFilter("updateDLNAList");
        intentFilter.addAction("updateName");
        // Unregistered again in destroyObjects.
        registerReceiver(this.dlnaReceiver, intentFilter);

        needsStart = true;
        initViews();
        // Posted through handler so destroyObjects' removeCallbacksAndMessages cancels it if the
        // screen closes within 100 ms.
        handler.postDelayed(startupRunnable, 100);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        this.destroyObjects();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Volume keys act on the renderer only while casting; every key is still passed on to the
        // default handling.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
            {
                if (isCasting)
                {
                    isVolumeUp = true;
                    this.dlnaController.volumeUp();
                }
                break;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            {
                if (isCasting)
                {
                    isVolumeUp = false;
                    this.dlnaController.volumeDown();
                }
                break;
            }
            default:
            {
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Message 25: the renderer was stopped, so cast the current track and follow its progress. */
    static class MusicShowHandler extends Handler
    {
        private final MusicShowActivity activity;

        MusicShowHandler(MusicShowActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Ignored unless still casting, so a message queued before handing back to the phone
            // does nothing.
            if (msg.what == 25 && activity.isCasting)
            {
                activity.isSkipping = false;
                activity.playItem(currentIndex);
                activity.startProgressTracking();
                activity.refreshPlaylistAdapter();
                activity.playing = true;
                activity.showPlayingState();
            }
        }
    }

    /** Starts the chosen track on the phone once the screen is up. */
    static class StartupRunnable implements Runnable
    {
        private final MusicShowActivity activity;

        StartupRunnable(MusicShowActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            // Marks local playback as started before playCurrentTrack sends MSG_PLAY.
            activity.needsStart = false;
            activity.playCurrentTrack();
        }
    }

    /** A dragged position is sought on the renderer while casting, else in the local player. */
    static class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener
    {
        private final MusicShowActivity activity;

        SeekBarChangeListener(MusicShowActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        /**
         * Seeks only when the finger is lifted. Progress is in milliseconds: for the renderer it
         * is divided down to whole seconds, so 95500 becomes 95 s, while the local player gets the
         * raw value.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            if (activity.isCasting)
            {
                activity.dlnaController.seekTo(ModelUtil.toTimeString(seekBar.getProgress() / 1000));
            }
            else if (PlayerService.mediaPlayer != null)
            {
                PlayerService.mediaPlayer.seekTo(seekBar.getProgress());
            }
        }
    }

    /** Searches the network again and refreshes the renderer names in the dialog. */
    static class UpdateDeviceClickListener implements View.OnClickListener
    {
        private final MusicShowActivity activity;

        UpdateDeviceClickListener(MusicShowActivity activity, TextView button)
        {
            this.activity = activity;
        }

        @Override
        public void onClick(View v)
        {
            // The names are rebuilt from dmrDevices right after the refresh call.
            MediaServerManager.getInstance().refreshRemoteDevices();
            activity.refreshDeviceNames();
            activity.deviceAdapter.notifyDataSetChanged();
        }
    }

    /** The tapped renderer becomes the player and the current track is cast to it. */
    static class DeviceItemClickListener implements AdapterView.OnItemClickListener
    {
        private final MusicShowActivity activity;

        DeviceItemClickListener(MusicShowActivity activity)
        {
            this.activity = activity;
        }

        /**
         * A new DlnaPlayer for the tapped device becomes the app-wide player. When already
         * casting, the current track is cast again on the new renderer; otherwise the tab button's
         * path hands playback over from the phone.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            activity.markDeviceSelected(position);
            activity.dlnaController = new DlnaPlayer(activity.dmrDevices.get(position), MediaServerManager.getInstance().getUpnpService());
            PlayerManager.getInstance().setPlayer(activity.dlnaController);
            activity.menuDialog.dismiss();
            if (activity.isCasting)
            {
                activity.resumeAfterSeek();
            }
            else
            {
                activity.onClick(activity.tabView);
            }
        }
    }

    /** Plays the tapped track where the music plays now (phone or renderer). */
    static class PlaylistItemClickListener implements AdapterView.OnItemClickListener
    {
        private final MusicShowActivity activity;

        PlaylistItemClickListener(MusicShowActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The index changes first so both the cast and the local play use the tapped track.
            currentIndex = position;
            progressBar.setProgress(0);
            if (activity.isCasting)
            {
                activity.isSkipping = true;
                activity.resumeAfterSeek();
            }
            else
            {
                activity.playCurrentTrack();
            }
            activity.refreshPlaylistAdapter();
            activity.popupWindow.dismiss();
        }
    }

    /** While casting, shows the renderer's position every second. */
    static class ProgressRunnable implements Runnable
    {
        private final MusicShowActivity activity;

        ProgressRunnable(MusicShowActivity activity)
        {
            this.activity = activity;
        }

        /**
         * Stops rescheduling itself once casting ends or there is no controller. A renderer
         * position of 0:01:05 gives 65 s and a progress of 65000.
         */
        @Override
        public void run()
        {
            if (!activity.isCasting || activity.dlnaController == null)
            {
                return;
            }
            String time = activity.dlnaController.getPositionTime();
            if (time != null)
            {
                progressBar.setProgress((int) ModelUtil.fromTimeString(time) * 1000);
            }
            activity.uiHandler.postDelayed(this, 1000);
        }
    }

    /** Turns the disk while the music plays (monitoring is on). */
    static class MonitorRunnable implements Runnable
    {
        private final MusicShowActivity activity;

        MonitorRunnable(MusicShowActivity activity)
        {
            this.activity = activity;
        }

        /**
         * Runs on its own thread and posts a 3-degree turn to the UI thread every 100 ms, about 30
         * degrees a second; the modulo keeps the angle below 360.
         */
        @Override
        public void run()
        {
            while (activity.monitoring)
            {
                activity.uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // diskImage is null after destroyObjects, so turns still queued at that
                        // point do nothing.
                        if (activity.diskImage != null)
                        {
                            activity.diskImage.setRotation((activity.diskImage.getRotation() + 3) % 360);
                        }
                    }
                });
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    // The interrupt from setMonitoring ends the thread here.
                    return;
                }
            }
        }
    }

    /** "updateDLNAList": renderers changed; "updateName": PlayerService went on to the next track. */
    static class DlnaReceiver extends BroadcastReceiver
    {
        private final MusicShowActivity activity;

        DlnaReceiver(MusicShowActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Any other action is treated as updateName, the only other action registered for this
            // receiver.
            if ("updateDLNAList".equals(intent.getAction()))
            {
                activity.refreshDeviceNames();
                activity.deviceAdapter.notifyDataSetChanged();
            }
            else
            {
                activity.titleText.setText(activity.mediaList.get(currentIndex).getName());
                activity.refreshPlaylistAdapter();
            }
        }
    }
}
