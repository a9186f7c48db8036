package com.talletia.ifun.activity;

import android.view.View;

/**
 * Click handler for the instructions entry; opens the FAQ screen.
 */
class DmrSetActivity$4 implements View.OnClickListener {
            @Override
            public void onClick(View arg0) {
                activity.openFaq();
            }

        final DmrSetActivity activity;
            DmrSetActivity$4(DmrSetActivity activity) {
              this.activity = activity;
              
            }
        }
