/*
 * Draws a centred row of dots sized from the view's height, and redraws when the attached
 * ViewPager selects a page.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per page of a ViewPager, the current page's dot filled.
 */
public class CirclePageIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only a page selection redraws; a change in the adapter's page count shows at the
                // next redraw.
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setViewPager has supplied a pager with an adapter.
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        // The radius is a quarter of the height and centres are four radii apart. For height 20,
        // width 200 and 3 pages: radius 5, step 20, x = (200 - 40) / 2 = 80, so the dots sit at
        // 80, 100 and 120.
        float radius = getHeight() / 4f;
        float step = radius * 4;
        float x = (getWidth() - step * (count - 1)) / 2;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == viewPager.getCurrentItem() ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(x + step * i, getHeight() / 2f, radius, paint);
        }
    }
}
