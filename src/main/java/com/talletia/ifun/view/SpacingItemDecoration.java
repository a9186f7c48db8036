/*
 * Gives every RecyclerView item a fixed gap on its left and below it. It also shifts the
 * RecyclerView itself left by the same amount, so the first column's gap is pulled back to the
 * parent's edge.
 */
package com.talletia.ifun.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public SpacingItemDecoration(int spacing, RecyclerView recyclerView) {
        this.spacing = spacing;
        applyNegativeMargin(recyclerView);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Only left and bottom get the gap; top and right stay 0.
        outRect.left = spacing;
        outRect.bottom = spacing;
    }

    private void applyNegativeMargin(RecyclerView recyclerView) {
        // Needs the RecyclerView to have layout params already; otherwise no margin is applied.
        // Margin params are edited in place, and other types are copied into new
        // MarginLayoutParams.
        ViewGroup.LayoutParams lp = recyclerView.getLayoutParams();
        if (lp != null) {
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) lp).leftMargin = -spacing;
                recyclerView.setLayoutParams(lp);
            } else {
                ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(lp);
                margin.leftMargin = -spacing;
                recyclerView.setLayoutParams(margin);
            }
        }
    }

}
