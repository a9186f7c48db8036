/*
 * Base for screens that supply their own layout and want a translucent status bar on API 19 and
 * above. onCreate fixes the order: drop the title feature, let the subclass set its content, pad
 * the header, then look up top_title. Subclasses can therefore use titleView only after
 * super.onCreate returns.
 */
package com.talletia.ifun.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.ifun.base.utils.CommonUtils;

public abstract class BaseStatusBarActivity extends Activity {
	public TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
  		// A window feature must be requested before setContentView, which subclasses call inside
  		// setContentLayout.
  		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentLayout();		
		setStatusBarPadding();
		titleView = (TextView) findViewById(R.id.top_title);	
	}
	public void setStatusBarPadding() {
			if (Build.VERSION.SDK_INT>=19)
			{
				// With a translucent status bar the content draws beneath it. tv_top_box is sized
				// to the status bar height as a spacer, and ll_top to that height plus 44 dp
				// converted by CommonUtils.dpToPx.
				this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				
				int statusbarheight = CommonUtils.getStatusBarHeight(this);
				LinearLayout.LayoutParams linearParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, statusbarheight);
				LinearLayout.LayoutParams linearParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, statusbarheight + CommonUtils.dpToPx(this, 44.0F));	
				// Every subclass layout must contain tv_top_box and ll_top, because both views are
				// used without null checks.
				View tv_top_box = this.findViewById(R.id.tv_top_box);
				View ll_top = this.findViewById(R.id.ll_top);
				tv_top_box.setLayoutParams(linearParams1);
				ll_top.setLayoutParams(linearParams2);			 
			}		
	}
	abstract public void setContentLayout();
}
