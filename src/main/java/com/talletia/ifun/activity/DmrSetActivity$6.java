package com.talletia.ifun.activity;

import android.widget.CompoundButton;

import com.talletia.util.PreferenceStore;

/**
 * Saves the auto-resume choice to Prefs on every change, including changes made by the row click
 * or by setChecked.
 */
class DmrSetActivity$6 implements CompoundButton.OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (arg1) {
                    PreferenceStore.getInstance().putValue("auto_resume", true);
                } else {
                    PreferenceStore.getInstance().putValue("auto_resume", false);
                }
            }

        final DmrSetActivity activity;
            DmrSetActivity$6(DmrSetActivity activity) {
              this.activity = activity;
              
            }
        }
