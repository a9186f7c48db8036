package com.talletia.ifun.activity;

import android.view.View;

/**
 * Back button handler; leaves the page by finishing its activity.
 */
class AboutUsActivity$1 implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				activity.finish();
				
			}

		final AboutUsActivity activity;

		    AboutUsActivity$1(AboutUsActivity  activity) {
		      this.activity = activity;
		      
		    }
		}
