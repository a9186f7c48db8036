package com.talletia.ifun.view.anim;

import android.content.Context;
import android.view.View;

import com.talletia.ifun.view.popup.PraisePopup;

/**
 * The like animation of the post detail screen: the same rising icon as the feed's PraisePopup.
 */
public class LikeAnimDialog extends PraisePopup {

    public LikeAnimDialog(Context context) {
        super(context);
    }

    public void show(View anchor) {
        showAt(anchor);
    }
}
