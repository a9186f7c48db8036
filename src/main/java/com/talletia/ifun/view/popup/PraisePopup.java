/*
 * Shows an icon in a popup above an anchor view and moves it up by the anchor's height while
 * fading it out. The popup is dismissed once the animation time has passed.
 */
package com.talletia.ifun.view.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;

/**
 * The like icon that rises and fades above the tapped like button.
 */
public class PraisePopup extends PopupWindow {
    private static final long DURATION = 800;
    private final ImageView iconView;

    public PraisePopup(Context context) {
        super(context);
        iconView = new ImageView(context);
        setContentView(iconView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(null);
        // Untouchable, so taps pass through to the views underneath while it floats.
        setTouchable(false);
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void showAt(View anchor) {
        // Closing a popup still shown from an earlier tap restarts the effect instead of stacking
        // another.
        if (isShowing()) dismiss();
        // A y offset of minus twice the anchor height puts the icon's top one anchor height above
        // the anchor's top edge.
        showAsDropDown(anchor, 0, -2 * anchor.getHeight());
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new TranslateAnimation(0, 0, 0, -anchor.getHeight()));
        set.addAnimation(new AlphaAnimation(1f, 0f));
        set.setDuration(DURATION);
        iconView.startAnimation(set);
        // Dismissal is timed on the anchor's handler to the same 800 ms as the animation; the
        // isShowing check skips it if the popup was already closed.
        anchor.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isShowing()) dismiss();
            }
        }, DURATION);
    }
}
