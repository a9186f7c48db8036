// Stand-in for the Baidu cloud player BDCloudVideoView: a plain view that keeps the path and runs
// the player states (preparing, prepared, playing, paused, completed, idle when stopped) with the
// listeners called on the main thread; the position follows the clock while playing. No decoding.
package com.baidu.cloud.videoplayer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.baidu.cloud.media.player.IMediaPlayer;

import java.io.File;

public class BDCloudVideoView extends FrameLayout {
    public enum PlayerState {
        STATE_ERROR, STATE_IDLE, STATE_PREPARING, STATE_PREPARED, STATE_PLAYING, STATE_PAUSED, STATE_PLAYBACK_COMPLETED
    }

    /** Length reported when the file can't be measured. */
    private static final int DEFAULT_DURATION_MS = 180000;
    /**
     * Preparing always ends after this fixed delay whatever the source; the real view's prepare
     * time depends on opening and buffering the stream.
     */
    private static final int PREPARE_DELAY_MS = 200;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IMediaPlayer player = new IMediaPlayer() {
        @Override
        public void reset() {
            stopPlayback();
        }
    };
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile PlayerState state = PlayerState.STATE_IDLE;
    private volatile String url;
    private volatile int duration;
    private volatile long basePosition;
    private volatile long playingSince;
    private boolean startWhenPrepared;
    private long initPosition;
    private IMediaPlayer.OnPreparedListener onPrepared;
    private IMediaPlayer.OnCompletionListener onCompletion;
    private IMediaPlayer.OnErrorListener onError;
    private IMediaPlayer.OnInfoListener onInfo;
    private IMediaPlayer.OnBufferingUpdateListener onBuffering;

    private final Runnable prepared = new Runnable() {
        @Override
        public void run() {
            if (!isLocalFileMissing(url)) {
                duration = measure(url);
                basePosition = Math.min(initPosition, duration);
                initPosition = 0;
                setState(PlayerState.STATE_PREPARED);
                if (onBuffering != null) {
                    // Buffering is reported as complete in one step at prepare time; the real
                    // player keeps reporting percentages while the stream loads.
                    onBuffering.onBufferingUpdate(player, 100);
                }
                if (onPrepared != null) {
                    onPrepared.onPrepared(player);
                }
                if (startWhenPrepared && state == PlayerState.STATE_PREPARED) {
                    start();
                }
            } else {
                setState(PlayerState.STATE_ERROR);
                if (onError != null) {
                    onError.onError(player, 1, 0);
                }
            }
        }
    };

    private final Runnable completed = new Runnable() {
        @Override
        public void run() {
            basePosition = duration;
            setState(PlayerState.STATE_PLAYBACK_COMPLETED);
            if (onCompletion != null) {
                onCompletion.onCompletion(player);
            }
        }
    };

    public BDCloudVideoView(Context context) {
        this(context, null);
    }

    public BDCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setColor(Color.WHITE);
        paint.setTextSize(32);
    }

    public void setVideoPath(String path) {
        handler.removeCallbacks(prepared);
        handler.removeCallbacks(completed);
        url = path;
        basePosition = 0;
        duration = 0;
        startWhenPrepared = false;
        setState(PlayerState.STATE_PREPARING);
        handler.postDelayed(prepared, PREPARE_DELAY_MS);
    }

    public String getCurrentPlayingUrl() {
        return url;
    }

    public void start() {
        if (state == PlayerState.STATE_PREPARING) {
            startWhenPrepared = true;
        } else if (state == PlayerState.STATE_PREPARED || state == PlayerState.STATE_PAUSED
                || state == PlayerState.STATE_PLAYBACK_COMPLETED) {
            if (basePosition >= duration) {
                basePosition = 0;
            }
            playingSince = SystemClock.uptimeMillis();
            setState(PlayerState.STATE_PLAYING);
            handler.postDelayed(completed, duration - basePosition);
        }
    }

    public void pause() {
        if (state == PlayerState.STATE_PLAYING) {
            basePosition = getCurrentPosition();
            handler.removeCallbacks(completed);
            setState(PlayerState.STATE_PAUSED);
        }
    }

    public boolean canPause() {
        return true;
    }

    public void stopPlayback() {
        handler.removeCallbacks(prepared);
        handler.removeCallbacks(completed);
        basePosition = 0;
        startWhenPrepared = false;
        setState(PlayerState.STATE_IDLE);
    }

    public void release() {
        stopPlayback();
    }

    public boolean isPlaying() {
        return state == PlayerState.STATE_PLAYING;
    }

    public PlayerState getCurrentPlayerState() {
        return state;
    }

    public int getCurrentPosition() {
        long pos = basePosition;
        if (state == PlayerState.STATE_PLAYING) {
            pos += SystemClock.uptimeMillis() - playingSince;
        }
        return (int) Math.min(pos, duration);
    }

    public int getDuration() {
        return duration;
    }

    public void seekTo(int msec) {
        if (state == PlayerState.STATE_PREPARING) {
            initPosition = msec;
            return;
        }
        basePosition = Math.max(0, Math.min(msec, duration));
        if (state == PlayerState.STATE_PLAYING) {
            playingSince = SystemClock.uptimeMillis();
            handler.removeCallbacks(completed);
            handler.postDelayed(completed, duration - basePosition);
        }
    }

    public void setInitPlayPosition(long msec) {
        initPosition = msec;
    }

    /**
     * This setter and the three after it ignore their argument in this stub, while the real view
     * applies the scaling mode, decode mode, cache-info display and buffer time to playback.
     */
    public void setVideoScalingMode(int mode) {
    }

    public void setDecodeMode(int mode) {
    }

    public void showCacheInfo(boolean show) {
    }

    public void setBufferTimeInMs(int ms) {
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        onPrepared = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        onCompletion = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        onError = l;
    }

    /**
     * This stub never raises info events, so the listener is stored but not called; the real
     * player reports events such as buffering start and end through it.
     */
    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        onInfo = l;
    }

    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener l) {
        onBuffering = l;
    }

    /**
     * Only the last path segment and the state are drawn on black here, where the real view shows
     * the decoded video.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        if (url != null) {
            canvas.drawText(Uri.parse(url).getLastPathSegment() + "  " + state, 16, getHeight() / 2f, paint);
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        postInvalidate();
    }

    private static boolean isLocalFileMissing(String path) {
        if (path == null || path.isEmpty()) {
            return true;
        }
        Uri uri = Uri.parse(path);
        String file = uri.getScheme() == null ? path : "file".equals(uri.getScheme()) ? uri.getPath() : null;
        return file != null && !new File(file).exists();
    }

    /** The file's own length where the platform can read it cheaply, else a fixed length. */
    private static int measure(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            Uri uri = Uri.parse(path);
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                retriever.setDataSource(uri.getScheme() == null ? path : uri.getPath());
                String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (ms != null && Long.parseLong(ms) > 0) {
                    return (int) Long.parseLong(ms);
                }
            }
        } catch (RuntimeException e) {
            // not measurable here
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing held
            }
        }
        return DEFAULT_DURATION_MS;
    }
}
