/*
 * Grid layout manager that moves D-pad focus by position arithmetic. A direction becomes an
 * offset: one step along a row, or a full span across rows, depending on orientation. Edge checks
 * keep focus from leaving the grid, and the target is looked up among the views already laid out.
 * Both focus hooks go through getNextIndex, so its result decides where focus lands.
 */
package com.talletia.ifun.tv;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class FocusLayoutManager extends GridLayoutManager {

    public FocusLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public android.view.View onInterceptFocusSearch(View focused, int direction)
    {
        // A null result, when the target position is not laid out, leaves the search to
        // RecyclerView's default handling.
        return findViewByPosition(getNextIndex(getPosition(focused), direction));
    }

    @Override
    public android.view.View onFocusSearchFailed(View focused, int direction, RecyclerView.Recycler recycler,
                                                 RecyclerView.State state)
    {
        // The grid's own handling runs first and may lay out more items; only when it finds a view
        // is that replaced by the view at the computed position.
        if (super.onFocusSearchFailed(focused, direction, recycler, state) == null)
        {
            return null;
        }
        else
        {
            return findViewByPosition(getNextIndex(getPosition(focused), direction));
        }
    }

    /**
     * At an edge focus stays put; otherwise the target is clamped to the last item. With 10 items,
     * span 4, vertical, moving down from 7 gives min(11, 9) = 9.
     */
    protected int getNextIndex(int focusIndex, int direction)
    {
        int offset = directionToOffset(direction);
        int retIndex = focusIndex;
        if (!isAtEdge(focusIndex, offset))
        {
            retIndex = Math.min(focusIndex + offset, getItemCount() - 1);
        }

        return retIndex;
    }

    /**
     * Directions other than the four arrows, or an unknown orientation, give 0, so getNextIndex
     * returns the same position.
     */
    protected int directionToOffset(int direction) {
        int spanNumber = getSpanCount();
        int orientation = getOrientation();
        switch (orientation) {
            case VERTICAL:
                switch (direction) {
                    case View.FOCUS_UP:
                        return -spanNumber;
                    case View.FOCUS_DOWN:
                        return spanNumber;
                    case View.FOCUS_LEFT:
                        return -1;
                    case View.FOCUS_RIGHT:
                        return 1;
                }
                break;
            case HORIZONTAL:
                switch (direction) {
                    case View.FOCUS_UP:
                        return -1;
                    case View.FOCUS_DOWN:
                        return 1;
                    case View.FOCUS_LEFT:
                        return -spanNumber;
                    case View.FOCUS_RIGHT:
                        return spanNumber;
                }
                break;
            default:
                return 0;
        }
        return 0;
    }


    private boolean isAtEdge(int index, int offset)
    {
        int spanNumber = getSpanCount();
        int itemNumber = getItemCount();

        if (offset == 1)
        {
            return index == itemNumber - 1;
        }
        else if (offset == -1)
        {
            return index == 0;
        }
        else if (offset == spanNumber)
        {
            // The last row holds itemCount % span items, or a full span when that is 0, and those
            // final positions form the bottom edge. With 10 items and span 4 that is 2 items,
            // positions 8 and 9.
            itemNumber = itemNumber % spanNumber == 0 ? spanNumber : itemNumber % spanNumber;
            for (int i=1; i<itemNumber+1; i++)
            {
                if (index == getItemCount()-i)
                {
                    return true;
                }
            }
        }
        else
        {
            // Any other offset, in practice a negative span step, is at the edge within the first
            // span of positions.
            return index < spanNumber;
        }
        return false;
    }
}
