/*
 * Wraps each subclass layout in a RelativeLayout root and stacks a danmaku overlay above it, so
 * scrolling comments draw over the screen content. setContentView inflates the caller's layout,
 * then the overlay, into the same root. It then prepares the DanmakuView with an empty parser and
 * starts drawing once preparation completes. Text arriving as EventBus events is added as
 * right-to-left scrolling comments while the view is not paused.
 */
package com.talletia.ifun.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;

import java.util.Random;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.ui.widget.DanmakuView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseDanmuActivity extends BaseActivity {
    private static String TAG = "BaseDanmuActivity";
    private DanmakuView danmakuView;
    private DanmakuContext danmakuContext;
    private boolean isPrepared;
    /**
     * Created in onCreate, where it replaces everything in android.R.id.content. setContentView
     * therefore has to run after this class's onCreate.
     */
    private RelativeLayout rootLayout;
    /**
     * Returns an empty comment set, so the view starts blank and shows only comments added at
     * runtime.
     */
    private BaseDanmakuParser danmakuParser = new BaseDanmakuParser() {
        @Override
        protected IDanmakus parse() {
            return new Danmakus();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
    }

    private void initLayout() {
        rootLayout = new RelativeLayout(this);
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        // Clears whatever the content frame held, so the new root is its only child.
        content.removeAllViews();
        content.addView(rootLayout);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The order matters: the overlay is inflated second, so it sits above the subclass layout
        // in the RelativeLayout.
        LayoutInflater.from(this).inflate(layoutResID, rootLayout, true);
        LayoutInflater.from(this).inflate(R.layout.activity_base_danmu, rootLayout, true);
        danmakuView = (DanmakuView) findViewById(R.id.danmaku_view);
        danmakuView.enableDanmakuDrawingCache(true);
        danmakuView.setCallback(new DrawHandler.Callback() {
            @Override
            public void updateTimer(DanmakuTimer timer) {
            }

            @Override
            public void drawingFinished() {
            }

            @Override
            public void danmakuShown(BaseDanmaku danmaku) {
            }

            @Override
            public void prepared() {
                isPrepared = true;
                danmakuView.start();
            }
        });
        danmakuContext = DanmakuContext.create();
        danmakuView.prepare(danmakuParser, danmakuContext);
    }

    private void startRandomDanmaku() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isPrepared) {
                    String name = "";
                    Random rd = new Random();
                    int sec = rd.nextInt(300);
                    name = "张三是傻逼" + sec + sec;
                    sendDanmaku(name, false);
                    try {
                        Thread.sleep(sec);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * The field is read once into a local, so the null check and later uses see the same reference
     * even if onDestroy clears the field. Each comment is stamped with the view's current time so
     * it appears immediately, in white text (-1 is 0xFFFFFFFF) at 20 scaled units.
     */
    private void sendDanmaku(String content, boolean withBorder) {
        DanmakuView view = danmakuView;
        if (view == null) {
            return;
        }
        BaseDanmaku danmaku = danmakuContext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
        danmaku.text = content;
        danmaku.padding = 5;
        danmaku.textSize = dpToPx(20);
        danmaku.textColor = -1;
        danmaku.setTime(view.getCurrentTime());
        if (withBorder) {
            danmaku.borderColor = Color.GREEN;
        }
        view.addDanmaku(danmaku);

    }

    /**
     * Despite the name, this uses scaledDensity, so the result follows the user's font scale like
     * sp. Example: 20 at scaledDensity 3.0 gives (int) 60.5, which is 60.
     */
    public int dpToPx(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes only a view that is both prepared and paused, so a resume before preparation
        // finishes does nothing.
        if (danmakuView != null && danmakuView.isPrepared() && danmakuView.isPaused()) {
            danmakuView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is cleared, then the view is released and nulled, so later sendDanmaku and
        // handleMessage calls return without drawing.
        isPrepared = false;
        if (danmakuView != null) {
            danmakuView.release();
            danmakuView = null;
        }
    }

    /**
     * Delivered on an EventBus background thread, which is why the view is copied to a local
     * before the pause check.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleMessage(EventMessage.TextEvent event) {
        DanmakuView view = danmakuView;
        if (view != null && !view.isPaused()) {
            sendDanmaku(event.getText(), false);
        }
    }

}
