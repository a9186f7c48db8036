/*
 * Settings screen for the renderer. It reads the device name and the auto-resume flag from
 * PreferenceStore. From it the user can rename the device in a dialog, toggle auto-resume, open
 * the FAQ, or view an about dialog. RenderingService is started when the screen is created and
 * again after each rename. The click listeners are static classes that hold the activity. The two
 * Handlers hold it only weakly and ignore messages once it is gone. Destroying the screen ends the
 * whole process through System.exit.
 */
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
import android.widget.Toast;
import android.widget.CompoundButton;
import android.view.Gravity;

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
		initData();
		// On an already running service, startService only delivers another start command.
		startService(new Intent(this, RenderingService.class));
	}
	
	/**
	 * Messages sent through this messenger are shown as toasts if their obj is a String; any other
	 * message is dropped.
	 */
	final Messenger messenger = new Messenger(new MessengerHandler(this));	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("zxy","Dmr exit");
		// System.exit(0) terminates the whole process, not just this activity.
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
		// Posting through runOnUiThread lets callers on any thread show the toast.
		runOnUiThread(new ToastRunnable(this, text));
	}

	private void initViews() {
		autoResumeBox = (CheckBox) findViewById(R.id.checkbox);
		nameView = (TextView) findViewById(R.id.show_name);
		instructionsView = (TextView) findViewById(R.id.instructions);
		aboutView = (TextView) findViewById(R.id.about_us);
		resumeLayout = (RelativeLayout) findViewById(R.id.resume);

		// A tap on the whole resume row toggles the checkbox. That fires AutoResumeChangeListener,
		// so both the row and the box persist the flag.
		resumeLayout.setOnClickListener(new AutoResumeRowClickListener(this));
		aboutView.setOnClickListener(new AboutClickListener(this));
		instructionsView.setOnClickListener(new InstructionsClickListener(this));
		nameView.setOnClickListener(new NameClickListener(this));
		autoResumeBox.setOnCheckedChangeListener(new AutoResumeChangeListener(this));
	}

	private void initData() {
		handler = new NameHandler(this);
		// The defaults are AppConstants.getDeviceName() for the name and true for auto-resume. The
		// casts assume the stored values have those types.
		dmrName = (String) PreferenceStore.getInstance().getValue("localName", AppConstants.getDeviceName());
		autoResume = (Boolean) PreferenceStore.getInstance().getValue("auto_resume", true);
		nameView.setText(dmrName);
		// The change listener was attached in initViews. If this call changes the box from its
		// unchecked default, the listener writes the same value back to the store.
		autoResumeBox.setChecked(autoResume);

	}

	final void showRenameDialog() {
		View v = LayoutInflater.from(this).inflate(R.layout.dmr_changename,
				null);
		// nameInput is replaced on every dialog, so NameHandler and RenameConfirmListener always
		// act on the newest dialog's field.
		nameInput = (EditText) v.findViewById(R.id.new_name);
		Button button = (Button) v.findViewById(R.id.confirm);
		Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(v);
		dialog.show();
		button.setOnClickListener(new RenameConfirmListener(this, dialog));
		// Message 123 is queued rather than handled at once, so focus and the keyboard request run
		// after the dialog has been shown.
		handler.sendEmptyMessage(123);
	}

	final void openFaq() {
		// The extra "dmr" is passed as true to FQAActivity.
		startActivity(new Intent(this, FQAActivity.class).putExtra("dmr", true));
	}

	final void showAboutDialog() {
		View v = LayoutInflater.from(this).inflate(R.layout.about_dmr, null);
		TextView version = (TextView) v.findViewById(R.id.version);
		// App.appInfo must already be set, or this dereference fails.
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
			// Both checks guard against the activity being gone or the rename dialog never having
			// been opened.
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
			// The text is shown only while the activity is still reachable.
			if (activity != null && msg.obj instanceof String) {
				activity.showToast((String) msg.obj);
			}
		}
	}

static class ToastRunnable implements Runnable {
		@Override
        public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();

        }

final DmrSetActivity activity;
final String text;
    ToastRunnable(DmrSetActivity activity, String text) {
      this.activity = activity;
      this.text = text;
      
    }
}

static class AutoResumeRowClickListener implements View.OnClickListener {
            @Override
            public void onClick(View arg0) {
                // Inverts the current state. setChecked then triggers the change listener, which
                // stores the new value.
                if (activity.autoResumeBox.isChecked())
                    activity.autoResumeBox.setChecked(false);
                else
                    activity.autoResumeBox.setChecked(true);
            }

        final DmrSetActivity activity;
            AutoResumeRowClickListener(DmrSetActivity activity) {
              this.activity = activity;
              
            }
        }

static class AboutClickListener implements View.OnClickListener {
            @Override
            public void onClick(View arg0) {
                activity.showAboutDialog();
            }

        final DmrSetActivity activity;
            AboutClickListener(DmrSetActivity activity) {
              this.activity = activity;
              
            }
        }

static class InstructionsClickListener implements View.OnClickListener {
            @Override
            public void onClick(View arg0) {
                activity.openFaq();
            }

        final DmrSetActivity activity;
            InstructionsClickListener(DmrSetActivity activity) {
              this.activity = activity;
              
            }
        }

static class NameClickListener implements View.OnClickListener {
            @Override
            public void onClick(View arg0) {
                activity.showRenameDialog();
            }

        final DmrSetActivity activity;
            NameClickListener(DmrSetActivity activity) {
              this.activity = activity;
              
            }
        }

static class AutoResumeChangeListener implements CompoundButton.OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                // The stored flag always equals the new checked state, for example unchecking
                // stores false.
                if (arg1) {
                    PreferenceStore.getInstance().putValue("auto_resume", true);
                } else {
                    PreferenceStore.getInstance().putValue("auto_resume", false);
                }
            }

        final DmrSetActivity activity;
            AutoResumeChangeListener(DmrSetActivity activity) {
              this.activity = activity;
              
            }
        }

static class RenameConfirmListener implements View.OnClickListener {
            @Override
            public void onClick(View arg0) {
                String newName = activity.nameInput.getText().toString();

                // An empty name leaves the stored value and the label unchanged, but the dialog is
                // still dismissed. Whitespace-only text such as " " is not empty and is saved.
                if (!newName.equals("")) {
                    activity.nameView.setText(newName);
                    PreferenceStore.getInstance().putValue("localName", newName);              
                    Intent intent = new Intent(activity,RenderingService.class);
                    // This sends the running RenderingService a fresh start command. The toast
                    // tells the user the new name only takes effect after the app restarts.
                    activity.startService(intent);
                    Toast toast = Toast.makeText(activity.getApplicationContext() , "修改成功，重启软件后新昵称将生效！" , Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                dialog.dismiss();
            }

        final DmrSetActivity activity;
final Dialog dialog;
    RenameConfirmListener(DmrSetActivity activity, Dialog dialog) {
      this.activity = activity;
      this.dialog = dialog;
      
    }
}
}
