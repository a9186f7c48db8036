package com.talletia.ifun.activity;

import android.widget.Toast;

/**
 * Shows a short toast with the given text; reaches the UI thread through showToast.
 */
class DmrSetActivity$1 implements Runnable {
		@Override
        public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();

        }

final DmrSetActivity activity;
final String text;
    DmrSetActivity$1(DmrSetActivity activity, String text) {
      this.activity = activity;
      this.text = text;
      
    }
}
