/*
 * Closes SuggestionFeedbackActivity when its back button is tapped, acting on the activity passed
 * in at construction.
 */
package com.talletia.ifun.activity;

import android.view.View;

/**
 * The back button of SuggestionFeedbackActivity.
 */
class SuggestionBackListener implements View.OnClickListener {
    private final SuggestionFeedbackActivity activity;

    SuggestionBackListener(SuggestionFeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
