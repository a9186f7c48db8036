package com.talletia.ifun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talletia.Player.MyMediaPlayer;
import com.talletia.device.IntCache;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.EventBus.EventMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Local player screen with a "send to TV" button. The media to show arrives as a sticky event,
 * delivered when the subclass calls initData; upload progress of the current item shows on the bar.
 */
public abstract class MediaTransferActivity extends BaseUiActivity {
    protected ImageView sendButton;
    protected ProgressBar pushProgressBar;
    protected boolean localSource;
    protected String currentUri;

    public abstract int getLayoutId();

    /** Sends the current item to the connected player. */
    public abstract void pushToDevice();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        setupTopBar();
    }

    public void setupTopBar() {
    }

    /** Registers for the sticky media events, which fill the fields before the views are set up. */
    protected void initData() {
        EventBus.getDefault().register(this);
    }

    /** Shows the upload progress of the current item while a remote push is running. */
    protected void refreshSendState() {
        if (pushProgressBar == null) {
            return;
        }
        int progress = currentUri == null ? -2 : IntCache.getInstance().get(currentUri);
        boolean pushing = PlayerManager.getInstance().isRemotePlayer() && progress >= 0 && progress < 100;
        pushProgressBar.setProgress(pushing ? progress : 0);
        pushProgressBar.setVisibility(pushing ? View.VISIBLE : View.GONE);
    }

    /** No player is connected: let the user choose one. */
    protected void selectDevice() {
        startActivity(new Intent(this, ChooseDMRActivity.class));
    }

    protected void stopPlayer(MyMediaPlayer player) {
        player.stop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.DeviceInfoEvent event) {
        if (currentUri != null && currentUri.equals(event.getName())) {
            refreshSendState();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
