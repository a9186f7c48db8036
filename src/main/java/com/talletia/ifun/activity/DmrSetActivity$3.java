package com.talletia.ifun.activity;

import android.view.View;

/**
 * Click handler for the about entry; opens the version dialog.
 */
class DmrSetActivity$3 implements View.OnClickListener {
            @Override
            public void onClick(View arg0) {
                activity.showAboutDialog();
            }

        final DmrSetActivity activity;
            DmrSetActivity$3(DmrSetActivity activity) {
              this.activity = activity;
              
            }
        }
