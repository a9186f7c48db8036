/*
 * Validates and assembles the comment text before the activity fills its sender. The JSON is built
 * on the click's thread, so the worker thread only posts a finished string.
 */
package com.talletia.ifun.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

/**
 * Submits SuggestionFeedbackActivity's form: fills the sender, then posts it off the main thread.
 */
class SubmitClickListener implements View.OnClickListener {
    private final SuggestionFeedbackActivity activity;

    SubmitClickListener(SuggestionFeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String suggestion = activity.suggestionEdit.getText().toString().trim();
        if (TextUtils.isEmpty(suggestion)) {
            Toast.makeText(activity, "请输入您的建议", Toast.LENGTH_SHORT).show();
            return;
        }
        String contact = activity.infoEdit.getText().toString().trim();
        activity.commentText = TextUtils.isEmpty(contact) ? suggestion : suggestion + "\n" + contact;
        activity.submitFeedback();
        activity.progressBar.setVisibility(View.VISIBLE);
        // Taken after submitFeedback so the JSON holds what that call set.
        final String json = activity.feedbackSender.toJson();
        new Thread(new Runnable() {
            @Override
            public void run() {
                activity.postFeedback(activity.feedbackUrl, json);
            }
        }).start();
    }
}
