/*
 * Shows an incoming IM audio or video message as a small floating window in the bottom-right
 * corner of the TV screen. The YWMessage comes from the intent extra "message" and the sender key
 * from "senderid". onCreate and onNewIntent both refill the sender's avatar, name and media-type
 * hint from the current intent. Pressing play marks the message read, lowers the sender's stored
 * unread count, posts EventBus events, opens the video or music player, and logs a statistics
 * event. Both buttons close the window.
 */
package com.talletia.ifun.tv;

import com.talletia.util.AppConfig;
import com.talletia.util.CommonUtils;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.mobileim.conversation.YWMessage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.util.Log2File;
import com.talletia.ifun.base.utils.statistics.StatisticsHelper;
import com.talletia.ifun.bus.event.MediaTypeEvent;
import com.talletia.ifun.bus.event.ReadStatusEvent;
import com.talletia.ifun.im.ContactTribeUtils;
import com.talletia.ifun.im.ImMessageHelper;
import com.talletia.util.PreferenceStore;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

public class AvMessageDialogActivity extends Activity implements View.OnKeyListener {
    private ImageView headImage;
    private TextView nameText;
    private TextView hintText;
    private Button playButton;
    private Button cancelButton;

    private DisplayImageOptions displayOptions;
    private YWMessage message;
    /**
     * Holds the label shown in the hint. bindMessage replaces it with the type from
     * CommonUtils.getMessageType, converting "video" and "audio" to the Chinese words for video
     * and audio that the play handler compares against.
     */
    private String mediaType = "新消息";
    private String senderId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a message extra, the activity finishes before any window setup or layout, so no
        // view fields are assigned.
        if (!hasMessageExtra(getIntent())) {
            finish();
        } else {
            // requestWindowFeature has to come before setContentView below, or the framework
            // refuses it.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = this.getWindow();
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                // android 8.0 以后需使用TYPE_APPLICATION_OVERLAY
                window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            window.setFormat(PixelFormat.TRANSPARENT);
            WindowManager.LayoutParams wl = window.getAttributes();
            // The x and y offsets are measured from the right and bottom edges, because gravity is
            // set to RIGHT | BOTTOM.
            wl.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            wl.x = (int) getResources().getDimension(R.dimen.x35);
            wl.y = (int) getResources().getDimension(R.dimen.y35);
            // FLAG_NOT_TOUCH_MODAL lets touches outside this small window pass to the windows
            // behind it.
            wl.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            window.setAttributes(wl);
            setContentView(R.layout.tv_hint_dialog);
            // The head icon is used while loading, for an empty URI and on failure, so the avatar
            // slot is never blank. Loaded images get a corner radius of 5.
            displayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.tv_user_head)
                    .showImageForEmptyUri(R.drawable.tv_user_head)
                    .showImageOnFail(R.drawable.tv_user_head)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer(5))
                    .build();
            initViews();
            bindMessage();
            setListeners();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The current intent is replaced only when the new one carries a message, so an intent
        // without one leaves the shown message in place.
        if (hasMessageExtra(intent)) {
            setIntent(intent);
            bindMessage();
        }
    }

    private boolean hasMessageExtra(Intent intent) {
        boolean hasValue = false;
        // A null intent returns false without logging. An intent without the extra is logged to
        // "AppLog".
        if (null != intent) {
            hasValue = (intent.getSerializableExtra("message") != null);
            if (!hasValue) {
                Log2File.log("AppLog", "AvMessageDialogActivity Message is null");
            }
        }
        return hasValue;
    }

    private void initViews() {
        headImage = findViewById(R.id.head);
        nameText = findViewById(R.id.name);
        hintText = findViewById(R.id.hint);
        playButton = findViewById(R.id.btn_play);
        playButton.setFocusable(true);
        playButton.setFocusableInTouchMode(true);
        cancelButton = findViewById(R.id.btn_cancel);
        playButton.setNextFocusLeftId(R.id.btn_cancel);
        cancelButton.setNextFocusRightId(R.id.btn_play);
    }

    private void bindMessage() {
        Intent intent = getIntent();
        if (intent != null) {
            // Relies on hasMessageExtra having passed for this intent, since message is used
            // without a null check right after.
            message = (YWMessage)intent.getSerializableExtra("message");
            senderId = intent.getStringExtra("senderid");
            String image = ContactTribeUtils.getContactAvatar(message.getAuthorUserId());
            if ((image != null) && (!image.isEmpty())) {
                ImageLoader.getInstance().displayImage(image, headImage, displayOptions);
            } else {
                headImage.setImageResource(R.drawable.tv_user_head);
            }
            // A type other than video or audio is shown as returned, and the play button then
            // opens no player.
            mediaType = CommonUtils.getMessageType(message);
            if (mediaType.equals("video")) {
                mediaType = "视频";
            } else if (mediaType.equals("audio")) {
                mediaType = "音频";
            }
            nameText.setText(ContactTribeUtils.getDisplayName(message.getAuthorUserId()));
            hintText.setText("发来了" + mediaType);
        }
    }

    private void setListeners() {
        // Posting the request delays it until after layout, so the play button holds focus once
        // the window is shown. The D-pad moves left and right between the two buttons.
        playButton.post(new Runnable() {
            @Override
            public void run() {
                playButton.requestFocus();
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                message.setMsgReadStatus(1);
                ImMessageHelper.setMessageReadStatus(message);
                PreferenceStore prefs = PreferenceStore.getInstance();
                if (prefs.contains(senderId)) {
                    // The sender's unread count goes down by one and never below zero. A stored 3
                    // becomes 2; a stored 0 stays 0. ReadStatusEvent is posted only when a count
                    // exists for this sender.
                    prefs.putValue(senderId, Math.max(0, ((Integer) prefs.getValue(senderId, Integer.valueOf(0))).intValue() - 1));
                    EventBus.getDefault().post(new ReadStatusEvent());
                }
                // MediaTypeEvent is posted for every play press, even when no player is opened.
                EventBus.getDefault().post(new MediaTypeEvent(mediaType));
                // Each player gets the same message and senderid extras this activity received.
                // The statistics call then records "viewRemoteDialog" with the type.
                if (mediaType.equals("视频")) {
                    Intent intent = new Intent(AvMessageDialogActivity.this, VideoPlayActivity.class);
                    intent.putExtra("message", message);
                    intent.putExtra("senderid", senderId);
                    startActivity(intent);
                    Map<String, String> params = new HashMap<>();
                    params.put("type", "video");
                    StatisticsHelper.onEventWithParams(App.getContext(), "viewRemoteDialog", AppConfig.getDeviceName(), 1, params);
                    // 播放音乐
                } else if (mediaType.equals("音频")) {
                    Intent intent = new Intent(AvMessageDialogActivity.this, MusicPlayActivity.class);
                    intent.putExtra("message", message);
                    intent.putExtra("senderid", senderId);
                    startActivity(intent);
                    Map<String, String> params = new HashMap<>();
                    params.put("type", "audio");
                    StatisticsHelper.onEventWithParams(App.getContext(), "viewRemoteDialog", AppConfig.getDeviceName(), 1, params);
                }
                // The window closes after every play press, whatever the media type.
                finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Returns true for BACK so the key is used up, and false for every other key so it is
        // handled as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return false;
        }
    }

}
