/*
 * Handler the feedback screen posts to once its request returns: it hides the screen's progress
 * bar, then closes the screen on success or shows a retry toast and leaves it open.
 */
package com.talletia.ifun.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.talletia.http.ResultCodes;

import java.lang.ref.WeakReference;

/**
 * Shows the answer to a feedback post (arg1 = the server's RESULT, -1 on failure).
 */
class FeedbackResultHandler extends Handler {
    /**
     * Held weakly so that a message still in the queue does not keep a closed screen in memory.
     */
    private final WeakReference<SuggestionFeedbackActivity> activity;

    FeedbackResultHandler(SuggestionFeedbackActivity activity) {
        this.activity = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        SuggestionFeedbackActivity screen = activity.get();
        // The message is dropped if the screen has been collected or is already closing.
        if (screen == null || screen.isFinishing()) return;
        screen.progressBar.setVisibility(View.GONE);
        if (msg.arg1 == ResultCodes.SUCCESS) {
            Toast.makeText(screen, "感谢您的反馈", Toast.LENGTH_SHORT).show();
            screen.finish();
        } else {
            Toast.makeText(screen, "提交失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }
}
