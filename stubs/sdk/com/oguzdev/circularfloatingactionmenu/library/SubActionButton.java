// Stand-in for the circular floating action menu SubActionButton: a frame holding one content view.
package com.oguzdev.circularfloatingactionmenu.library;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SubActionButton extends FrameLayout {
    public SubActionButton(Context context) {
        super(context);
    }

    public static class Builder {
        private final Activity activity;
        private View content;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setContentView(View content) {
            this.content = content;
            return this;
        }

        /**
         * Unlike the library's builder, this one applies no default background or sub-button size.
         */
        public SubActionButton build() {
            SubActionButton button = new SubActionButton(activity);
            if (content != null) {
                button.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            return button;
        }
    }
}
