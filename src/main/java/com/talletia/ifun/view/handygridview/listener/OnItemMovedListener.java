package com.talletia.ifun.view.handygridview.listener;

/**
 * Told when a grid item is dragged to another place; fixed items do not move.
 */
public interface OnItemMovedListener {
    void onItemMoved(int from, int to);

    boolean isFixed(int position);
}
