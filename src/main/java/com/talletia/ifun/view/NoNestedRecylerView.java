/*
 * RecyclerView that opts out of nested scrolling. Each method of the NestedScrollingChild
 * interface is overridden to report nested scrolling as off and to hand nothing to a parent. As a
 * result, enclosing views that react to nested scrolls get no scroll or fling offers from these
 * calls.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.NestedScrollingChild;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class NoNestedRecylerView extends RecyclerView implements NestedScrollingChild {
    public NoNestedRecylerView(Context context) {
        super(context);
    }

    public NoNestedRecylerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NoNestedRecylerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The argument is ignored, so enabling nested scrolling from code or XML has no effect.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {

    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return false;
    }

    @Override
    public boolean startNestedScroll(int axes) {
        // Returning false tells callers that no parent joined the scroll, so the list handles its
        // own movement.
        return false;
    }

    @Override
    public void stopNestedScroll() {

    }

    @Override
    public boolean hasNestedScrollingParent() {
        return false;
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        // Each dispatch returns false, meaning no parent consumed any distance or fling.
        return false;
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return false;
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return false;
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return false;
    }
}
