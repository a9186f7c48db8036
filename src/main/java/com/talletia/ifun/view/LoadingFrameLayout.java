/*
 * Wraps its content with a full-size loading overlay that stays hidden until showLoading and is
 * hidden again by hideLoading. The overlay is added during construction, so children inflated from
 * XML afterwards end up above it; onSizeChanged then moves it to the last position, which a
 * FrameLayout draws on top. setLoadingView replaces the overlay with another view or an inflated
 * layout.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.talletia.ifun.R;

public class LoadingFrameLayout extends FrameLayout {
    private View mLoadingView;
    /**
     * Empty on purpose: setting a listener makes the overlay clickable, so while it is visible it
     * consumes taps instead of passing them to the views beneath.
     */
    private OnClickListener loadingViewOnclick = new OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    public LoadingFrameLayout(@NonNull Context context) {
        super(context);
        init();
    }

    public LoadingFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from every constructor, so the overlay becomes child 0 before any XML children; it
     * starts out GONE.
     */
    private void init() {
            mLoadingView = LayoutInflater.from(getContext()).inflate(R.layout.default_loading_layout, null);
            mLoadingView.setVisibility(GONE);
            mLoadingView.setOnClickListener(loadingViewOnclick);
            mLoadingView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(mLoadingView);
    }

    /**
     * Only non-negative ids are inflated; a negative id leaves the current overlay in place.
     */
    public void setLoadingView(int layoutId) {
        if (layoutId >= 0) {
            View tempview = LayoutInflater.from(getContext()).inflate(layoutId, null);
            setLoadingView(tempview);
        }

    }

    /**
     * Throws IllegalStateException if the view already has a parent. Unlike init, this does not
     * change the new view's visibility, so a visible view shows at once; it is added last, so it
     * is on top.
     */
    public void setLoadingView(View loadingView) {
        if (loadingView != null) {
            if (loadingView.getParent() != null) {
                throw new IllegalStateException("loadingView already has parent");
            } else {
                if (mLoadingView != null) {
                    removeView(mLoadingView);
                }
                mLoadingView = loadingView;
                mLoadingView.setOnClickListener(loadingViewOnclick);
                addView(mLoadingView);
                mLoadingView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                requestLayout();
            }
        }
    }

    /**
     * Runs on every size change, including the first layout pass, by which time XML children have
     * been added.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.i("LoadingFrameLayout", "onSizeChanged");
        ensureLoadingViewOnTop();
    }

    /**
     * 保持LoadingView位于最上层，不被其他子View挡住
     */
    private void ensureLoadingViewOnTop() {
        // Moves the overlay only when it is the first child. For example, children [loading,
        // content] become [content, loading]; an overlay in any other position is left where it
        // is.
        View topView = getChildAt(0);
        if (mLoadingView != null && topView == mLoadingView) {
            Log.i("LoadingFrameLayout","topView == mLoadingView");
            removeView(mLoadingView);
            addView(mLoadingView);
            requestLayout();
        }
    }

    public void showLoading() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(VISIBLE);
        }
    }

    public void hideLoading() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(GONE);
        }
    }
}
