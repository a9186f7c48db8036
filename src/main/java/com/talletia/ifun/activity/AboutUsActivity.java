/*
 * Shows a bundled HTML page in a WebView built in code and added to the layout's ll container,
 * with a back row that finishes the activity. Analytics page start and end calls bracket resume
 * and pause under one page name. On destroy, releaseViews clears backgrounds, detaches and
 * destroys the WebView, and drops the view references.
 */
package com.talletia.ifun.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;
import com.talletia.ifun.R;
import android.view.View;

public class AboutUsActivity extends BaseStatusBarActivity {
	private static final String PAGE_NAME = "新手指引";
	private WebView webView;
	private RelativeLayout backView, topView;
	private LinearLayout contentLayout;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews writes to titleView, which the base onCreate looks up after inflating the
		// layout, so this call must follow super.onCreate.
		initViews();
	}
	
	@Override
	public void setContentLayout() {
		setContentView(R.layout.about_us);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(PAGE_NAME);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(PAGE_NAME);
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		releaseViews();
	}

	private void releaseViews() {
		// backView and topView are used without a null check, so this expects initViews to have
		// run.
		backView.setBackgroundResource(0);
		topView.setBackgroundResource(0);

		if (webView != null) {
			// The WebView is removed from its parent before destroy() is called on it.
			ViewGroup vg = (ViewGroup) (webView.getParent());
			if (vg != null) {
				vg.removeView(webView);
			}
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
		backView = topView = null;
		contentLayout = null;
		
	}

	private void initViews() {
		titleView.setText("新手指引");
		
		webView = new WebView(this);
		contentLayout = (LinearLayout) findViewById(R.id.ll);
		contentLayout.addView(webView);
		
		webView.loadUrl("file:///android_asset/aboutus.htm");
		backView = (RelativeLayout) findViewById(R.id.tv_back);
		topView = (RelativeLayout) findViewById(R.id.top);
		
		// The listener holds the activity only to call finish() on it.
		backView.setOnClickListener(new BackClickListener(this));
	}

	

static class BackClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				activity.finish();
				
			}

		final AboutUsActivity activity;

		    BackClickListener(AboutUsActivity  activity) {
		      this.activity = activity;
		      
		    }
		}
}
