/*
 * Owns one MediaPlayer for the service's lifetime and exposes it through a binder whose methods
 * check the state field before each player call, so calls MediaPlayer would reject in its current
 * state become no-ops. playUri resets the player and prepares asynchronously; the prepared
 * callback starts playback and posts bus events, and completion or error set the stopped state and
 * notify the single listener registered by the last playUri. Several binder methods are plain
 * aliases for one another.
 */
package com.talletia.ifun.server;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.bus.event.PlayerPreparedEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Plays one audio URI with MediaPlayer for the bound music screens.
 * States: 0 idle, 1 paused, 2 playing, 3 stopped.
 */
public class RemoteMusicService extends Service {
    private final MusicBinder binder = new MusicBinder();
    private MediaPlayer player;
    private int state;
    /**
     * Replaced by every playUri call, so only the screen that started the current track is told it
     * ended.
     */
    private PlayStateListener listener;

    /** Playback callbacks; each screen overrides the one it uses. */
    public interface PlayStateListener {
        default void onPlayFinished() {
        }

        default void onPlaybackStopped() {
        }
    }

    public interface PlayListener extends PlayStateListener {
    }

    public class PlayerBinder extends Binder {

        public void playUri(PlayStateListener l, String uri) {
            listener = l;
            // State stays 0 while preparing, so play, pause, seek and the position getters do
            // nothing until onPrepared sets 2.
            state = 0;
            try {
                // Reset first so setDataSource is legal whatever state the previous track left the
                // player in.
                player.reset();
                player.setDataSource(uri);
                player.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                state = 3;
                // Told on a later turn of the main loop, as an async error would be, so a
                // listener that plays the next track from onPlayFinished does not recurse here.
                final PlayStateListener failed = listener;
                if (failed != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            failed.onPlayFinished();
                            failed.onPlaybackStopped();
                        }
                    });
                }
            }
        }

        public void play(PlayStateListener l, String uri) {
            playUri(l, uri);
        }

        public void playUrl(PlayStateListener l, String url) {
            playUri(l, url);
        }

        /**
         * Resumes only from pause; after stop a new track has to be loaded through playUri.
         */
        public void play() {
            if (state == 1) {
                player.start();
                state = 2;
            }
        }

        public void start() {
            play();
        }

        public void pause() {
            if (state == 2) {
                player.pause();
                state = 1;
            }
        }

        public void stop() {
            if (state == 1 || state == 2) {
                player.stop();
            } else if (state == 0) {
                // Resetting a player that is still preparing drops that prepare, so a stopped
                // track does not start once it would have become ready.
                player.reset();
            }
            state = 3;
        }

        public void seekTo(int ms) {
            if (state == 1 || state == 2) {
                player.seekTo(ms);
            }
        }

        public int getState() {
            return state;
        }

        public int getPlayState() {
            return state;
        }

        public int getDuration() {
            // Outside pause and play the player may have no valid duration or position, so 0 is
            // returned.
            return state == 1 || state == 2 ? player.getDuration() : 0;
        }

        public int getCurrentPosition() {
            return state == 1 || state == 2 ? player.getCurrentPosition() : 0;
        }
    }

    public class MusicBinder extends PlayerBinder {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The player starts itself as soon as it is ready, and both events are posted only
                // after the state is set to 2.
                mp.start();
                state = 2;
                EventBus.getDefault().post(new EventMessage.NextEvent());
                EventBus.getDefault().post(new PlayerPreparedEvent());
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                state = 3;
                if (listener != null) {
                    listener.onPlayFinished();
                    listener.onPlaybackStopped();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                state = 3;
                // Returning false makes MediaPlayer call the completion listener next, so an error
                // also reaches onPlayFinished and onPlaybackStopped.
                return false;
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Releasing frees the player, so no binder call may touch it afterwards.
        player.release();
        super.onDestroy();
    }
}
