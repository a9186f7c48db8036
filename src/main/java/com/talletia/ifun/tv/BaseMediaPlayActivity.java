/*
 * Base activity for media playback: it checks for files inside mediaDir, leaves path resolution to
 * subclasses, and can mirror player position to the UPnP renderer once a second until stopSync.
 */
package com.talletia.ifun.tv;

import android.app.Activity;
import android.os.Bundle;

import com.beldevia.pocketbox.upnp.PlayerPositonTimerTask;

import java.io.File;
import java.util.Timer;

public abstract class BaseMediaPlayActivity extends Activity {

    public String mediaDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * True only when both names are non-empty and the file exists directly under mediaDir; a null
     * or empty mediaDir always gives false.
     */
    public boolean hasMediaFile(String file){
        if (file != null && !file.isEmpty() && mediaDir != null && !mediaDir.isEmpty() ) {
            File video = new File(mediaDir,file);
            return video.exists();
        } else {
            return false;
        }
    }

    public abstract String resolveMediaPath(String path);

    private Timer syncTimer;

    /**
     * Mirrors the player's (video view or music binder) position into the UPnP renderer every
     * second, as BaseDLNAPlayActivity does; ignored while running.
     */
    protected void startSync(Object player) {
        if (syncTimer == null) {
            syncTimer = new Timer();
            syncTimer.schedule(new PlayerPositonTimerTask(player), 0, 1000);
        }
    }

    /**
     * Nulling the timer after cancelling lets a later startSync schedule a new one; calling this
     * while not syncing does nothing.
     */
    protected void stopSync() {
        if (syncTimer != null) {
            syncTimer.cancel();
            syncTimer = null;
        }
    }
}
