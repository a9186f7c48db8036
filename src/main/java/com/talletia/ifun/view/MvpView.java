/*
 * The contract a presenter uses to get a Context and to hand back list items, flagged as
 * daily-list data or not.
 */
package com.talletia.ifun.view;

import android.content.Context;

import com.talletia.util.ListItem;

import java.util.List;

/**
 * View of the MvpPresenter screens.
 */
public interface MvpView {
    Context getActivityContext();

    void showData(boolean isDailyListData, List<ListItem> items);
}
