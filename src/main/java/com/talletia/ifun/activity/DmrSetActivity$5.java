package com.talletia.ifun.activity;

import android.view.View;

/**
 * Tapping the shown name opens the rename dialog.
 */
class DmrSetActivity$5 implements View.OnClickListener {
            @Override
            public void onClick(View arg0) {
                activity.showRenameDialog();
            }

        final DmrSetActivity activity;
            DmrSetActivity$5(DmrSetActivity activity) {
              this.activity = activity;
              
            }
        }
