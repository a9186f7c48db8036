/*
 * An image view that scrolls an attached RecyclerView back to position 0 when tapped. After
 * setRecylerView, a scroll listener shows the view while the list moves upward and hides it on
 * every other scroll callback. When scrolling settles, the listener schedules a check three
 * seconds later that hides the view if the list is still idle. destroy removes the listener from
 * the list currently held.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Description: 具备返回头部滚动 滚动到头部与可见性的联动功能
 */

public class ScrollTopImageView extends ImageView implements View.OnClickListener {

    private RecyclerView mRecylerView;
    private RecyclerView.OnScrollListener onScrollListener;
    /**
     * Checks the scroll state when it runs, not when it is posted, so scrolling that resumes
     * during the delay keeps the view visible.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (mRecylerView != null && mRecylerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                setVisibility(GONE);
            }
        }
    };

    public ScrollTopImageView(Context context) {
        super(context);
        init();
    }

    public ScrollTopImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScrollTopImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mRecylerView != null) {
            mRecylerView.scrollToPosition(0);
        }
    }

    public void setRecylerView(RecyclerView recylerView) {
        this.mRecylerView = recylerView;
        setListener();
    }

    private void setListener() {
        if (mRecylerView != null) {
            // The listener is created once and reused. Calling setRecylerView again adds the same
            // instance to the new list, and destroy only removes it from the list held at that
            // moment.
            if (onScrollListener == null) {
                onScrollListener = new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            postDelayed(runnable, 3 * 1000);
                        }
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        // A dy of 0 falls into the hide branch as well.
                        if (dy < 0) {
                            setVisibility(VISIBLE);
                        } else {
                            setVisibility(GONE);
                        }
                    }
                };
            }
            mRecylerView.addOnScrollListener(onScrollListener);
        }
    }

    /**
     * 移除监听器
     */
    public void destroy() {
        if (mRecylerView != null) {
            if (onScrollListener != null) {
                mRecylerView.removeOnScrollListener(onScrollListener);
            }
        }
    }

}
