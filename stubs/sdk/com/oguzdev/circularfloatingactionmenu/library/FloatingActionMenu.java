// Stand-in for the circular floating action menu: a tap on the anchor view shows (or hides) the
// sub-buttons on an arc around it, laid over the activity's content; no animation.
package com.oguzdev.circularfloatingactionmenu.library;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class FloatingActionMenu {
    private final Activity activity;
    private final View anchor;
    private final List<View> subViews;
    private final int startAngle;
    private final int endAngle;
    private boolean open;

    FloatingActionMenu(Activity activity, View anchor, List<View> subViews, int startAngle, int endAngle) {
        this.activity = activity;
        this.anchor = anchor;
        this.subViews = subViews;
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        anchor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (open) {
                    close(true);
                } else {
                    open();
                }
            }
        });
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * The animated flag is ignored and the sub-buttons are removed at once; the real menu plays
     * its closing animation when the flag is true.
     */
    public void close(boolean animated) {
        for (View v : subViews) {
            if (v.getParent() instanceof ViewGroup) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
        }
        open = false;
    }

    private void open() {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        int[] a = new int[2];
        int[] c = new int[2];
        anchor.getLocationOnScreen(a);
        content.getLocationOnScreen(c);
        float cx = a[0] - c[0] + anchor.getWidth() / 2f;
        float cy = a[1] - c[1] + anchor.getHeight() / 2f;
        float radius = 100 * activity.getResources().getDisplayMetrics().density;
        int n = subViews.size();
        for (int i = 0; i < n; i++) {
            View v = subViews.get(i);
            ViewGroup.LayoutParams old = v.getLayoutParams();
            int w = old != null && old.width > 0 ? old.width : 0;
            int h = old != null && old.height > 0 ? old.height : 0;
            double angle = Math.toRadians(n == 1 ? startAngle : startAngle + (endAngle - startAngle) * i / (double) (n - 1));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w > 0 ? w : ViewGroup.LayoutParams.WRAP_CONTENT,
                    h > 0 ? h : ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
            lp.leftMargin = (int) (cx + radius * Math.cos(angle) - w / 2f);
            lp.topMargin = (int) (cy + radius * Math.sin(angle) - h / 2f);
            content.addView(v, lp);
        }
        open = true;
    }

    public static class Builder {
        private final Activity activity;
        private final List<View> subViews = new ArrayList<>();
        private int startAngle = 180;
        private int endAngle = 270;
        private View anchor;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setStartAngle(int angle) {
            startAngle = angle;
            return this;
        }

        public Builder setEndAngle(int angle) {
            endAngle = angle;
            return this;
        }

        public Builder addSubActionView(View view) {
            subViews.add(view);
            return this;
        }

        public Builder attachTo(View anchor) {
            this.anchor = anchor;
            return this;
        }

        public FloatingActionMenu build() {
            return new FloatingActionMenu(activity, anchor, subViews, startAngle, endAngle);
        }
    }
}
