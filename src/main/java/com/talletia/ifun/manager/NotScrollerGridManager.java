package com.talletia.ifun.manager;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * Grid layout that does not scroll itself, for a grid inside a scrolling page.
 */
public class NotScrollerGridManager extends GridLayoutManager {

    public NotScrollerGridManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
