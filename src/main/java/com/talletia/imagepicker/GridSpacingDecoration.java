/*
 * Adds gaps between the cells of a RecyclerView grid. Each item gets a bottom offset of spacing
 * and left and right offsets chosen by its column, and nothing is added unless the layout manager
 * is a GridLayoutManager.
 */
package com.talletia.imagepicker;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing = 0;
    /**
     * -1 marks that spacing has not yet been split into edge and inner parts.
     */
    private int edgeSpacing = -1;
    private int innerSpacing = -1;

    public GridSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            int columnCount = ((GridLayoutManager) layoutManager).getSpanCount();
            int pos = parent.getChildLayoutPosition(view);
            // Splits spacing into two thirds and one third on the first call; with spacing 30, the
            // edge part is 20 and the inner part is 10.
            if (edgeSpacing < 0 || innerSpacing < 0) {
                edgeSpacing = spacing * 2 / 3;
                innerSpacing = spacing / 3;
            }
            // With three columns and spacing 30, this takes 20 from every column and leaves gaps
            // of 30: the first column gets 0+20, the middle 10+10 and the last 20+0. A single
            // column always takes the first branch.
            if (pos % columnCount == 0) {
                outRect.right = edgeSpacing;
                outRect.left = 0;
            } else if (pos % columnCount == (columnCount - 1)) {
                outRect.right = 0;
                outRect.left = edgeSpacing;
            } else {
                outRect.left = innerSpacing;
                outRect.right = innerSpacing;
            }
            outRect.bottom = spacing;
        }
    }


}
