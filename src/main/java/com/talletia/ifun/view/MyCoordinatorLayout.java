/*
 * Coordinator layout that turns off the SwipeRefreshLayouts found inside it while its AppBarLayout
 * is scrolled away. On window focus changes it walks the child tree, attaches an offset listener
 * to the first AppBarLayout found so appBarOffset stays current, and collects the refresh layouts.
 * Each touch dispatch then enables or disables them from that offset: refresh goes off while the
 * bar is collapsed and back on when a gesture ends with the bar expanded.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MyCoordinatorLayout extends CoordinatorLayout {
    private final static String TAG = "MyCoordinatorLayout";
    private AppBarLayout appBarLayout;
    private List<View> swipeRefreshLayouts = new ArrayList<>();

    /**
     * Last vertical offset reported by the app bar: 0 when fully expanded, negative as it
     * collapses.
     */
    private int appBarOffset = 0;
    /**
     * Direct child count at the last scan, compared on focus changes to decide whether to scan
     * again.
     */
    private int beforeViewGropChildCount = 0;

    public MyCoordinatorLayout(Context context) {
        super(context);
    }

    public MyCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.i(TAG, "onWindowFocusChanged");
        int childCounts = getChildCount();
        // Example: with 2 direct children the first focus change scans and stores 2, and later
        // focus changes skip the scan until a direct child is added or removed. Changes deeper in
        // the tree do not trigger a rescan.
        if (beforeViewGropChildCount <= 0 || beforeViewGropChildCount != childCounts) {
            beforeViewGropChildCount = childCounts;
            findSwipeRefreshLayout(this);
        }
    }

    /**
     * 递归查找AppBarLayout和SwipeRefreshLayout
     */
    private void findSwipeRefreshLayout(ViewGroup viewGroup) {
        if (viewGroup != null) {
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = viewGroup.getChildAt(i);
                if (childView instanceof ViewGroup) {
                    if (childView instanceof AppBarLayout) {
                        // Only the first AppBarLayout gets the listener, so rescans never add a
                        // second one; its children are not searched.
                        if (appBarLayout == null) {
                            appBarLayout = (AppBarLayout) childView;
                            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                                @Override
                                public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                                    appBarOffset = i;
                                }
                            });
                        }
                    } else if (childView instanceof SwipeRefreshLayout) {
                        // Refresh layouts are not searched inside. The contains check keeps
                        // rescans from adding duplicates, and layouts removed from the tree stay
                        // in the list.
                        if (!swipeRefreshLayouts.contains(childView)) {
                            swipeRefreshLayouts.add(childView);
                        }
                    } else {
                        findSwipeRefreshLayout((ViewGroup) childView);
                    }
                }
            }
            Log.i(TAG, "swipeRefreshLayouts.size=" + swipeRefreshLayouts.size());
        }
    }

    private void setSwipeRefreshLayoutsEnabled(boolean isEnable) {
        if(swipeRefreshLayouts !=null&&!swipeRefreshLayouts.isEmpty()){
            for (View swipeRefreshLayout : swipeRefreshLayouts) {
                if(swipeRefreshLayout!=null){
                    swipeRefreshLayout.setEnabled(isEnable);
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // An expanded bar re-enables refresh only on UP or CANCEL, so a gesture that started
        // collapsed stays disabled until release. Any event while collapsed disables it, and other
        // events with an expanded bar leave the state as it is. The event is passed on in every
        // case.
        if (appBarOffset >= 0 && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)) {
            setSwipeRefreshLayoutsEnabled(true);
        } else if (appBarOffset < 0) {
            setSwipeRefreshLayoutsEnabled(false);
        }
        return super.dispatchTouchEvent(ev);
    }
}
