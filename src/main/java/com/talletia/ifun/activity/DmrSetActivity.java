package com.talletia.ifun.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldevia.pocketbox.RenderingService;
import com.umeng.analytics.MobclickAgent;
import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.util.AppConstants;
import com.talletia.util.PreferenceStore;

/**
 * Settings screen for the local renderer: device name and auto-resume toggle stored in Prefs, plus
 * about and FAQ entries. Opening it also starts RenderingService.
 */
public class DmrSetActivity extends Activity {
	private RelativeLayout resumeLayout;
	private TextView instructionsView, aboutView;
	TextView nameView;
	EditText nameInput;
	CheckBox autoResumeBox;
	private NameHandler handler;
	private String dmrName;
	private boolean autoResume;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_dmr);
		initViews();
		// Must follow initViews, since it fills nameView and the checkbox.
		initData();
		startService(new Intent(this, RenderingService.class));
	}
	
	final Messenger messenger = new Messenger(new MessengerHandler(this));	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("zxy","Dmr exit");
		// Ends the whole app process when this screen is destroyed.
		System.exit(0);
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("电视上的设置");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("电视上的设置");
		MobclickAgent.onPause(this);
	}

	public void showToast(final String text) {
		// Posts the toast to the UI thread so callers on any thread can use it.
		runOnUiThread(new DmrSetActivity$1(this, text));
	}

	private void initViews() {
		autoResumeBox = (CheckBox) findViewById(R.id.checkbox);
		nameView = (TextView) findViewById(R.id.show_name);
		instructionsView = (TextView) findViewById(R.id.instructions);
		aboutView = (TextView) findViewById(R.id.about_us);
		resumeLayout = (RelativeLayout) findViewById(R.id.resume);

		resumeLayout.setOnClickListener(new DmrSetActivity$2(this));
		aboutView.setOnClickListener(new DmrSetActivity$3(this));
		instructionsView.setOnClickListener(new DmrSetActivity$4(this));
		nameView.setOnClickListener(new DmrSetActivity$5(this));
		autoResumeBox.setOnCheckedChangeListener(new DmrSetActivity$6(this));
	}

	private void initData() {
		handler = new NameHandler(this);
		// Falls back to the device name when none is stored, and to auto-resume on. The casts
		// assume stored values have the default's type.
		dmrName = (String) PreferenceStore.getInstance().getValue("localName", AppConstants.getDeviceName());
		autoResume = (Boolean) PreferenceStore.getInstance().getValue("auto_resume", true);
		nameView.setText(dmrName);
		// If this changes the checkbox state, its listener writes the same value back to Prefs.
		autoResumeBox.setChecked(autoResume);

	}

	final void showRenameDialog() {
		View v = LayoutInflater.from(this).inflate(R.layout.dmr_changename,
				null);
		nameInput = (EditText) v.findViewById(R.id.new_name);
		Button button = (Button) v.findViewById(R.id.confirm);
		Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(v);
		dialog.show();
		// nameInput is replaced each time the dialog opens, so the confirm handler reads the
		// newest dialog's field.
		button.setOnClickListener(new DmrSetActivity$7(this, dialog));
		handler.sendEmptyMessage(123);
	}

	final void openFaq() {
		startActivity(new Intent(this, FQAActivity.class).putExtra("dmr", true));
	}

	final void showAboutDialog() {
		View v = LayoutInflater.from(this).inflate(R.layout.about_dmr, null);
		TextView version = (TextView) v.findViewById(R.id.version);
		// App.appInfo must be set before this dialog opens.
		version.setText(App.appInfo.versionName);
		Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(v);
		dialog.show();
	}

	/** Message 123: opens the soft keyboard on the rename field. */
	static class NameHandler extends android.os.Handler {
		private final java.lang.ref.WeakReference<DmrSetActivity> ref;

		NameHandler(DmrSetActivity activity) {
			ref = new java.lang.ref.WeakReference<>(activity);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			DmrSetActivity activity = ref.get();
			if (msg.what == 123 && activity != null && activity.nameInput != null) {
				activity.nameInput.requestFocus();
				((android.view.inputmethod.InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE))
						.showSoftInput(activity.nameInput, 0);
			}
		}
	}

	/** Messages sent to this screen's messenger carry a text to show. */
	static class MessengerHandler extends android.os.Handler {
		private final java.lang.ref.WeakReference<DmrSetActivity> ref;

		MessengerHandler(DmrSetActivity activity) {
			ref = new java.lang.ref.WeakReference<>(activity);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			DmrSetActivity activity = ref.get();
			if (activity != null && msg.obj instanceof String) {
				activity.showToast((String) msg.obj);
			}
		}
	}
}
