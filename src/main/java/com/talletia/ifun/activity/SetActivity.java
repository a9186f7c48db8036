/*
 * Settings screen that shows the installed version name, marks a pending update from a stored
 * preference, and routes taps to the about, privacy, device-management and update-check actions.
 * onCreate reads the "hasNewVer" preference and registers a receiver for "hideProgressBar" before
 * initViews runs, because initViews uses that flag to show or hide the new-version marker. An
 * update check shows the progress bar and starts ExtraService. onDestroy unregisters the receiver
 * and then drops the view references.
 */
package com.talletia.ifun.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.ifun.R;
import com.talletia.ifun.server.ExtraService;
import com.talletia.util.PreferenceStore;

public class SetActivity extends Activity implements View.OnClickListener{
	
	private RelativeLayout backLayout;
	private RelativeLayout topLayout;
	private TextView aboutUsView;
	private TextView privacyView;
	private RelativeLayout versionUpdateLayout;
	private TextView deviceManageView;
	private TextView versionCodeView;
	private TextView newTextView;
	private String versionName;
	private boolean hasNewVersion;
	ProgressBar progressBar;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so both calls must stay paired;
	 * Android throws when asked to unregister a receiver that is not registered.
	 */
	BroadcastReceiver hideProgressReceiver=new HideProgressReceiver(this);
	
	@SuppressLint("NewApi")
	private void clearViews(){
		backLayout.setBackground(null);
		topLayout.setBackground(null);
		aboutUsView.setBackground(null);
		privacyView.setBackground(null);
		versionUpdateLayout.setBackground(null);
		deviceManageView.setBackground(null);
		versionCodeView.setBackground(null);
		newTextView.setBackground(null);
		aboutUsView=null;
		privacyView=null;
		versionUpdateLayout=null;
		deviceManageView=null;
		versionCodeView=null;
		newTextView=null;
		backLayout=null;
		topLayout=null;
	}
	
	/**
	 * Returns true as soon as any network reported by the connectivity manager is CONNECTED. A
	 * missing manager or a null or empty array gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager != null) {       
			NetworkInfo[] infos = connManager.getAllNetworkInfo();
			if (infos != null && infos.length > 0) {            
				for (int i = 0; i < infos.length; i++) {                
					if (infos[i].getState() == NetworkInfo.State.CONNECTED) {                    
						return true;               
					}            
				}        
			}
		}
		return false;
	}
	
	private void initViews(){
		backLayout= (RelativeLayout) findViewById(R.id.tv_back);
		topLayout= (RelativeLayout) findViewById(R.id.top);
		aboutUsView=(TextView) findViewById(R.id.aboutUs);
		privacyView=(TextView) findViewById(R.id.privacy);
		versionUpdateLayout=(RelativeLayout) findViewById(R.id.versionUpdate);
		deviceManageView=(TextView) findViewById(R.id.deviceManage);
		versionCodeView =(TextView) findViewById(R.id.version_code);
		newTextView=(TextView) findViewById(R.id.new_text);
		
		// hasNewVersion must already hold the stored value, which onCreate sets before calling
		// initViews; otherwise the field default false would always hide the marker.
		if(hasNewVersion){
			newTextView.setVisibility(View.VISIBLE);
		}
		else {
			newTextView.setVisibility(View.GONE);
		}
		progressBar=(ProgressBar)findViewById(R.id.progressBar);
		// This fallback is kept only when looking up this app's own package throws.
		versionName="1.000";
		try {
			versionName=this.getPackageManager().getPackageInfo(
					this.getPackageName(),
					0).versionName;
		}
		catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		versionCodeView.setText(versionName);
		// This activity is the one listener for all five views, and onClick tells them apart by
		// view id.
		backLayout.setOnClickListener(this);
		aboutUsView.setOnClickListener(this);
		privacyView.setOnClickListener(this);
		versionUpdateLayout.setOnClickListener(this);
		deviceManageView.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.tv_back:{
			finish();
			break;
		}
		case R.id.aboutUs:{
			startActivity(new Intent(SetActivity.this,AboutUsActivity.class));
			break;
		}
		case R.id.versionUpdate:{
			// With no connected network only a toast appears, and no service is started.
			Boolean netStatus=isNetworkAvailable(this);
			if(!netStatus){
				Toast.makeText(getApplicationContext(), "无可用网络", Toast.LENGTH_SHORT).show();
			}
			else {
				// This class never hides the bar again.
				progressBar.setVisibility(View.VISIBLE);
				startService(new Intent(SetActivity.this,ExtraService.class).setAction("CHECK_UPDATE").putExtra("flag", true));
			}
			
			break;
		}
		case R.id.privacy:{
			ProtocolAndPrivacyActivity.start(SetActivity.this, 1, "隐私政策");
			break;
		}
		case R.id.deviceManage:{
			startActivity(new Intent(SetActivity.this,ContactsManagerActivity.class));
			break;
		}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.set);
		hasNewVersion=(Boolean)PreferenceStore.getInstance().getValue("hasNewVer", false);
		IntentFilter intentFilter=new IntentFilter("hideProgressBar");
		registerReceiver(hideProgressReceiver, intentFilter);
		initViews();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(hideProgressReceiver);
		clearViews();
	}

}
