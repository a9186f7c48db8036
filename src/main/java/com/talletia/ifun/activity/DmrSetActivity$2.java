package com.talletia.ifun.activity;

import android.view.View;

/**
 * Tapping the whole row flips the checkbox; the checkbox's own listener then saves the new value.
 */
class DmrSetActivity$2 implements View.OnClickListener {
            @Override
            public void onClick(View arg0) {
                if (activity.autoResumeBox.isChecked())
                    activity.autoResumeBox.setChecked(false);
                else
                    activity.autoResumeBox.setChecked(true);
            }

        final DmrSetActivity activity;
            DmrSetActivity$2(DmrSetActivity activity) {
              this.activity = activity;
              
            }
        }
