/*
 * Abstract base for the push players. It declares the playback, volume, seek and query calls each
 * player type implements, several in both a plain form and a form that reports through
 * ActionCallback2. It also holds a main-looper Handler shared by all players, and extractSource,
 * which turns a URL into the data-source label subclasses put in analytics events.
 */
package com.talletia.Player;

import android.os.Handler;
import android.os.Looper;

import com.talletia.callback.PlaybackListener;
import com.talletia.server.MediaServerManager;
import com.talletia.util.AvInfo;

/**
 * 基类
 */
public abstract class MyMediaPlayer {

    /**
     * enum of player's type
     */
    public enum PlayType {
        DLNA_PLAYER("dlna_player"),
        Remote_PLAYER("remote_player");

        /**
         * The string getPlayerType returns; DlnaPlayer gives "dlna_player".
         */
        String mPlayType;

        PlayType(String playType) {
            mPlayType = playType;
        }

        public String getPlayType() {
            return mPlayType;
        }
    }

    /**
     * Static, so one handler serves every player; work posted to it runs on the UI thread.
     */
    protected static Handler mainHandler = new Handler(Looper.getMainLooper());

    abstract public String getPlayerType();

    abstract public String getDeviceName();

    abstract public String getDeviceAddress();

    abstract public void stopProgress();

    abstract public void pause();

    abstract public void play();

    abstract public void setVolume(int volume);

    abstract public void playNext();

    abstract public void playPrevious();

    abstract public void play(ActionCallback2 actionCallback);

    abstract public void stop(ActionCallback2 actionCallback);

    abstract public void pause(ActionCallback2 actionCallback);

    abstract public void requestTransportInfo(ActionCallback2 actionCallback);

    abstract public void requestMediaInfo(ActionCallback2 actionCallback);

    abstract public void requestPositionInfo(ActionCallback2 actionCallback);

    abstract public void requestVolume(ActionCallback2 actionCallback);

    abstract public void playMedia(String url, String meta, AvInfo item, PushParams pushParams,PlaybackListener playbackListener);

    abstract public void volumeUp();

    abstract public void volumeDown();

    abstract public void seekTo(String time);

    abstract public void seekTo(String time, ActionCallback2 actionCallback);

    abstract public void stop();

    /**
     * Returns "local" for URLs on the media server address, "find" for aliyun.com URLs, otherwise
     * the part between index 7 (index 8 for https://) and the next "/". Returns null only for a null url. The local check
     * runs first, so it wins when both match.
     */
    protected String extractSource(String url) {
        if (url != null) {
            if (MediaServerManager.getInstance().serverAddress != null && url.contains(MediaServerManager
                    .getInstance().serverAddress)) {
                return "local";
            }
            if (url.contains("aliyun.com")) {
                return "find";
            }
            try {
                // http:// 长度为 7
                int start = url.startsWith("https://") ? 8 : 7;
                return url.substring(start, url.indexOf("/", start));
            } catch (Exception ignore) {
            }
            return url;
        }
        return null;
    }


}
