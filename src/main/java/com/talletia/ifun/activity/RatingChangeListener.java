/*
 * Copies each change of a RatingBar into the activity's ratingScore as a whole number, whether the
 * user or code made the change.
 */
package com.talletia.ifun.activity;

import android.widget.RatingBar;

/**
 * Keeps the chosen star count of SuggestionFeedbackActivity.
 */
class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {
    private final SuggestionFeedbackActivity activity;

    RatingChangeListener(SuggestionFeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // The cast truncates, so 3.5 stars becomes 3.
        activity.ratingScore = (int) rating;
    }
}
