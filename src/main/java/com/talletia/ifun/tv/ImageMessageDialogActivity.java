/*
 * Shows a small overlay window at the bottom right telling the TV user that photos arrived, with
 * Play and Cancel buttons. The activity finishes at once when launched without a "message" extra.
 * Otherwise it binds the message image, the author's display name and the pending queue size, and
 * binds again when a new intent carrying a message arrives. Play opens the TV image viewer and
 * logs a statistics event; Cancel and Back clear the pending queue unless the config keeps remote
 * images, and then close.
 */
package com.talletia.ifun.tv;

import com.talletia.util.CommonUtils;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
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
import com.talletia.ifun.im.ContactTribeUtils;
import com.talletia.ifun.im.PendingMessageQueue;
import com.talletia.util.AppConfig;

import java.util.HashMap;
import java.util.Map;

public class ImageMessageDialogActivity extends Activity {

    private ImageView headImage;
    private TextView nameText;
    private TextView hintText;
    private Button playButton;
    private Button cancelButton;
    /**
     * The head view shows tv_user_head while loading, for empty URIs and on failure; images are
     * cached in memory and on disk and drawn with corner radius 5.
     */
    private DisplayImageOptions displayOptions;
    private YWMessage message;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before any window setup, so a launch without a message finishes without
        // inflating views.
        if (!hasMessageExtra(getIntent())) {
            finish();
            return;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window win = getWindow();
        //8.0设置悬浮弹窗 OREO，26：
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            win.setType(android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            // Older versions use the system alert type; both overlay types need the
            // draw-over-other-apps permission.
            win.setType(android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }

        win.setFormat(PixelFormat.TRANSLUCENT);
        WindowManager.LayoutParams params = win.getAttributes();
        // With bottom-right gravity, x and y are offsets from the right and bottom edges, taken
        // from the x35 and y35 dimensions.
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.x = (int) getResources().getDimension(R.dimen.x35);
        params.y = (int) getResources().getDimension(R.dimen.y35);
        // Assignment replaces all flags; not-touch-modal lets touches outside the window go to
        // windows behind it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        win.setAttributes(params);

        setContentView(R.layout.tv_hint_dialog);

        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.tv_user_head)
                .showImageForEmptyUri(R.drawable.tv_user_head)
                .showImageOnFail(R.drawable.tv_user_head).cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(5))
                .build();

        // Views must be found before bindMessage writes to them; listeners are attached last.
        findViews();
        bindMessage();
        setListeners();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Intents without a message are ignored, so the current content stays. A valid one
        // replaces getIntent() first, because bindMessage reads getIntent().
        if (hasMessageExtra(intent)) {
            setIntent(intent);
            bindMessage();
        }
    }

    private boolean hasMessageExtra(Intent intent) {
        // Returns false for a null intent as well; only a missing extra on a non-null intent is
        // logged.
        boolean hasMessage = false;

        if (intent != null) {
            hasMessage = intent.getSerializableExtra("message") != null;
            if (!hasMessage) {
                Log2File.log("AppLog", "ImageMessageDialogActivity Message is null");
            }
        }

        return hasMessage;
    }

    private void findViews() {
        headImage = (ImageView) findViewById(R.id.head);
        nameText = (TextView) findViewById(R.id.name);
        hintText = (TextView) findViewById(R.id.hint);

        playButton = (Button) findViewById(R.id.btn_play);
        playButton.setFocusable(true);
        playButton.setFocusableInTouchMode(true);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        // Left from Play goes to Cancel and right from Cancel goes back to Play, so the D-pad
        // moves between the two buttons.
        playButton.setNextFocusLeftId(R.id.btn_cancel);
        cancelButton.setNextFocusRightId(R.id.btn_play);
    }


    private void bindMessage() {

        Intent intent = getIntent();
        if (intent != null) {
            message = (YWMessage) intent.getSerializableExtra("message");
            String headUrl = CommonUtils.getImageUrl(message);
            // A null or empty URL sets the default head picture directly instead of going through
            // the loader.
            if (headUrl == null || headUrl.isEmpty()) {
                headImage.setImageResource(R.drawable.tv_user_head);
            } else {
                ImageLoader.getInstance().displayImage(headUrl,
                        headImage, displayOptions);
            }

            nameText.setText(ContactTribeUtils.getDisplayName(message.getAuthorUserId()) + "...");
            // The count is the pending queue size at bind time, not a property of this message.
            hintText.setText("发来了" + PendingMessageQueue.getInstance().size() + "张照片");
        }
    }


    private void setListeners() {
        // Focus is requested in a posted runnable so it runs after the current setup work on the
        // UI thread.
        playButton.post(new Runnable() {

            @Override
            public void run() {
                playButton.requestFocus();
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = ImageMessageDialogActivity.this;
                // The viewer is started without extras, and the dialog finishes right after.
                final Intent intent = new Intent(
                        context, TV_ShowImageActivity.class);
                startActivity(intent);

                Map<String, String> map = new HashMap<String, String>();
                map.put("type", "image");
                StatisticsHelper.onEventWithParams(App.getContext(), "viewRemoteDialog", CommonUtils.getUserId(), 1, map);

                finish();
            }
        });


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelRemoteImage();
                finish();
            }
        });
    }

    private void cancelRemoteImage() {
        // When AppConfig.keepRemoteImages is set, declining keeps the pending images; otherwise it
        // empties the queue.
        if (!AppConfig.keepRemoteImages) {
            PendingMessageQueue.getInstance().clear();
        }
    }


    @Override
    public void onBackPressed() {
        cancelRemoteImage();
        Log.d("ImageDialog", "back");
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
