/*
 * Opens the local image, music or video screen for a media item. The Context is held weakly, so
 * once it is collected the launcher's methods do nothing. Each method posts the item as a sticky
 * EventBus event before starting the activity, so the item is waiting when the new screen
 * registers. The media source goes along as the "baidu_mediaSource" extra.
 */
package com.talletia.Player;

import android.content.Context;
import android.content.Intent;

import com.talletia.ifun.activity.LocalImagePlayActivity;
import com.talletia.ifun.activity.LocalMusicPlayActivity;
import com.talletia.ifun.activity.LocalVideoPlayActivity;
import com.talletia.util.AvInfo;
import com.talletia.util.ImageDescriptionInfo;
import com.talletia.util.stats.EventReporter;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;

/**
 * 启动播放器
 */
public class PlayerLauncher {
    private WeakReference<Context> contextRef;

    public PlayerLauncher(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * 显示图片
     */
    public void showImage(ImageDescriptionInfo avInfo, @EventReporter.MediaSource String mediaSource) {
        Context context = contextRef.get();
        // When the context is gone, neither the event is posted nor the screen started.
        if (context != null) {
            EventBus.getDefault().postSticky(avInfo);
            Intent intent = new Intent(context, LocalImagePlayActivity.class);
            intent.putExtra("baidu_mediaSource", mediaSource);
            context.startActivity(intent);
        }
    }

    /**
     * 播放音乐
     */
    public void playMusic(AvInfo avInfo, @EventReporter.MediaSource String mediaSource) {
        Context context = contextRef.get();
        if (context != null) {
            EventBus.getDefault().postSticky(avInfo);
            context.startActivity(new Intent(context, LocalMusicPlayActivity.class)
                    .putExtra("baidu_mediaSource", mediaSource));
        }
    }

    /**
     * 播放视频
     */
    public void playVideo(AvInfo avInfo, @EventReporter.MediaSource String mediaSource) {
        Context context = contextRef.get();
        if (context != null) {
            EventBus.getDefault().postSticky(avInfo);
            context.startActivity(new Intent(context, LocalVideoPlayActivity.class)
                    .putExtra("baidu_mediaSource", mediaSource));
        }
    }
}
