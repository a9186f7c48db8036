/*
 * Checks a remote endpoint for a newer build and drives the resulting prompt. checkUpdate posts a
 * JSON description of the installed version, and onVersionResponse parses the reply into
 * updateInfo and turns it into a message code. UpdateHandler then dispatches that code to a
 * suggested or forced update dialog, a latest-version notice, or a failure notice. The confirm
 * button starts ExtraService to download the package named in updateInfo. The autoUpdate flag
 * decides whether outcomes stay silent (automatic check) or are announced with toasts and an
 * EventBus StartEvent (user-started check).
 */
package com.talletia.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.CrashUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.server.ExtraService;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds and handles new versions.
 *
 */
public class AppUpdater {
	public final static int TIMEOUT_CODE = 10000;
	public final static int FAILURE_CODE = -1;

	private static final String TAG = "VersionUpdate";
	private static final int MSG_UPDATE_AVAILABLE = 1;
	private static final int MSG_FORCE_UPDATE = 2;
	private static final int MSG_LATEST = 6;
	private static final int MSG_SPARE = 7;

	private final String VERSION_URL = "http://updates.example/ifun/version";
	private final int CLIENT_TYPE = 0;
	/**
	 * The reply's forceUpgrade value is stringified before the comparison, so a numeric 1 and a
	 * string "1" both mark a forced update.
	 */
	private final String FORCE_UPDATE_VALUE = "1";

	/**
	 * Held weakly so a pending check does not keep an Activity alive; each use fetches it and
	 * stops if it has been cleared.
	 */
	private WeakReference<Context> contextRef;
	private Handler handler;
	/**
	 * Also forwarded to the download service as the isAutoUpdate extra.
	 */
	private boolean autoUpdate;
	private boolean showDialog = true;
	/**
	 * Holds the keys forceUpdate, version, url, desc and name; written by parseVersionInfo and
	 * read by onVersionResponse, the dialog and the confirm click. Entries persist across checks
	 * on the same instance.
	 */
	private HashMap<String, String> updateInfo;

	public AppUpdater(Context context, boolean autoUpdate) {
		contextRef = new WeakReference<Context>(context);
		this.autoUpdate = autoUpdate;
		updateInfo = new HashMap<String, String>();
		// Handler() binds to the Looper of the constructing thread, so this object must be created
		// on a thread that has one; dialog and toast work then runs there whichever thread the
		// network callback arrives on.
		handler = new UpdateHandler();
	}

	public void setAutoUpdate(boolean isAuto) {
		// Also restores showDialog to true, undoing an earlier setAutoUpdateAndDialog call that
		// passed false.
		setAutoUpdateAndDialog(isAuto, true);
	}

	public void setAutoUpdateAndDialog(boolean autoUpdate, boolean showDialog) {
		this.autoUpdate = autoUpdate;
		this.showDialog = showDialog;
	}

	/**
     * Called when there is a new app update.
     *
     * @param forced True if this is a force update; 
     *               false if it's a suggested update.
     */
	private void onUpdateFound(boolean forced) {
		// Only a user-started check signals completion, and it does so before the dialog appears.
		if (!autoUpdate) {
			notifyCheckFinished();
		}
		showUpdateDialog(forced);

		// Sticky, so subscribers that register later still receive it; it is posted even when
		// showDialog is false or the context is gone and no dialog is shown.
		EventBus.getDefault().postSticky(new EventMessage.VisibilityEvent(true));
	}

    private void notifyCheckFinished() {
        EventBus.getDefault().post(new EventMessage.StartEvent());
    }

	/**
	 * Sends a request to query the server for the version info.
	 */
	public void checkUpdate() {
		HashMap<String, String> params = new HashMap<String, String>();
		String json = buildRequestJson();
		// The whole payload travels as a single form field named json.
		params.put("json", json);
		Logger2.debug(TAG, json);
		AppContext.request(VERSION_URL, params, new AppContext.ResponseCallback() {

			@Override
			public void onSuccess(String json) {
				onVersionResponse(json);
			}

			@Override
			public void onFailure(Response httpResponse, IOException exception) {
				// Routed through the handler so failure reporting runs on the handler's thread.
				handler.sendEmptyMessage(FAILURE_CODE);
			}

		});
	}

	private String buildRequestJson() {
		String version = getCurrentVersion();
		JSONObject json = new JSONObject();
		try {
			json.put("name", "IFun");
			json.put("MSG", "10002");
			json.put("ver", version);
			// Sends the numeric version code alongside the version name carried in ver.
			json.put("flag", CommonUtils.getVersionCode(App.getApplication()));
			json.put("clientType", CLIENT_TYPE);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return json.toString();
	}

	private void onVersionResponse(String response) {
		Logger2.debug(TAG, response);
		// When parseVersionInfo returns false it has already sent FAILURE_CODE, so nothing more is
		// sent here.
		if (parseVersionInfo(response) && updateInfo != null) {
			String forcedVersion = updateInfo.get("forceUpdate");
			String latestVersion = updateInfo.get("version");
			// The forced flag is tested first, so a forced reply opens the forced dialog even when
			// its version is not newer. Example: installed 2.0, reply ver 2.0 with forceUpgrade 0
			// gives MSG_LATEST; with forceUpgrade 1 it gives MSG_FORCE_UPDATE.
			if (FORCE_UPDATE_VALUE.equals(forcedVersion)) {
				handler.sendEmptyMessage(MSG_FORCE_UPDATE);
			} else if (latestVersion != null
					&& compareVersions(latestVersion, getCurrentVersion()) > 0) {
				handler.sendEmptyMessage(MSG_UPDATE_AVAILABLE);
			} else {
				// Also reached when the reply had no url and no earlier check on this instance
				// filled version.
				handler.sendEmptyMessage(MSG_LATEST);
			}
		}
	}

	private boolean parseVersionInfo(String json) {
		if (json == null) {
			handler.sendEmptyMessage(FAILURE_CODE);
			return false;
		} else {
			try {
				JSONObject versionJson = new JSONObject(json);
				// Fields are read only when url is present; otherwise the method still returns
				// true and updateInfo keeps whatever it already held.
				if (versionJson.has("url")) {
					updateInfo.put("forceUpdate", String.valueOf(versionJson.get("forceUpgrade")));
					updateInfo.put("version", (String) versionJson.get("ver"));
					updateInfo.put("url", (String) versionJson.get("url"));
					updateInfo.put("desc", (String) versionJson.get("desc"));
					// The download file name is derived from the version, e.g. ver 2.3.1 gives
					// duoping_2.3.1.apk.
					updateInfo.put("name", "duoping_" + updateInfo.get("version") + ".apk");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(FAILURE_CODE);
				return false;
			}
		}
		return true;
	}

	/** Compares dotted versions part by part as numbers, so "1.10" is newer than "1.9". */
	static int compareVersions(String a, String b) {
		// Missing trailing parts count as 0, so 2.1 and 2.1.0 compare equal; the first differing
		// part decides the sign of the result.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? parsePart(x[i]) : 0, i < y.length ? parsePart(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int parsePart(String part) {
		// Keeps only the leading digits: 3beta yields 3, and a part starting with a non-digit,
		// such as rc1, yields 0.
		String digits = part.replaceAll("\\D.*", "");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	private String getCurrentVersion() {
		return CommonUtils.getVersionName(App.getApplication());
	}

	private void reportUpdateChoice(boolean updateIt) {
		HashMap<String, String> params = new HashMap<String, String>();
		// Records which button was pressed; dismissing a suggested dialog by back or by an outside
		// touch reports nothing.
		params.put("versionUpdate", String.valueOf(updateIt));
		AnalyticsUtils.onEventWithParams("update_apk", params);
	}

	/**
	 * Shows an update dialog for the user about the new version and descriptions.
	 * Dialog's look are different depending on whether it's a suggested or force update.
	 *
	 * @param forceUpdate True if it's a force update
	 */
	private void showUpdateDialog(boolean forceUpdate) {
		// With showDialog false the prompt is suppressed entirely, leaving only the events posted
		// by onUpdateFound.
		if (!showDialog) {
			return;
		}

		Context context = contextRef.get();
		if (context == null) {
			return;
		}

		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			// isDestroyed exists only from API 17, so older devices skip this check and rely on
			// the BadTokenException catch below.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
				return;
			}
		}

		final Dialog dialog = new Dialog(context, R.style.new_dialog);
		View view = LayoutInflater.from(context).inflate(R.layout.update_dialog, null);
		TextView versionText = (TextView) view.findViewById(R.id.version);
		TextView descText = (TextView) view.findViewById(R.id.content);
		RelativeLayout confirmLayout = (RelativeLayout) view.findViewById(R.id.confirm);
		RelativeLayout cancelLayout = (RelativeLayout) view.findViewById(R.id.cancel);
		confirmLayout.requestFocus();
		if (updateInfo != null) {
			versionText.setText(updateInfo.get("version"));
			descText.setText(updateInfo.get("desc"));
		}
		confirmLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				//开启下载服务
				if (updateInfo != null) {
					startDownload(updateInfo.get("url"), updateInfo.get("name"));
				}
				reportUpdateChoice(true);
			}
		});
		dialog.setContentView(view);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// The dialog is two thirds of the screen width, e.g. 1080 px gives 720.
		lp.width = CommonUtils.getScreenWidth(context) * 2 / 3; // 宽度
		dialogWindow.setAttributes(lp);

		// A forced dialog cannot be dismissed by back or outside touch; its cancel button is
		// relabelled and ends the process with System.exit(0) after reporting the choice.
		if (forceUpdate) {
			((TextView) view.findViewById(R.id.cancel_tv)).setText("退出应用");
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			cancelLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Logger2.debug(TAG, "VersionUpdate exit");
					reportUpdateChoice(false);
					System.exit(0);
				}
			});
		} else {
			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
			cancelLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Logger2.debug(TAG, "VersionUpdate exit");
					reportUpdateChoice(false);
				}
			});
		}
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
			CrashUtils.reportError(TAG + ": Android Phone 版本更新提示框不能显示! " + e.getMessage());
		}
	}

	/**
	 * Starts a download service to download the apk file
	 *
	 * @param url  URL for apk downloading
	 * @param name Name of the apk
	 */
	private void startDownload(String url, String name) {
		Context context = contextRef.get();
		// Once the context has been collected, the download is never started.
		if (context == null) {
			return;
		}

		Intent i = new Intent(context, ExtraService.class);
		i.putExtra("apkUrl", url);
		i.putExtra("apkName", name);
		i.putExtra("isAutoUpdate", autoUpdate);
		context.startService(i);
	}

	private class UpdateHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Failures are silent for automatic checks, while a manual check gets a StartEvent
				// and an error toast.
				case FAILURE_CODE:
					if (!autoUpdate) {
						notifyCheckFinished();
						ToastDialogs.showCustomToast(App.getApplication(), "无法连接服务器，请重试", Toast.LENGTH_SHORT);
					}
					break;
				case MSG_UPDATE_AVAILABLE:
					onUpdateFound(false);
					break;
				case MSG_FORCE_UPDATE:
					onUpdateFound(true);
					break;
				case MSG_LATEST:
					// This is the sticky counterpart of the true event from onUpdateFound, posted
					// for every latest-version result, automatic or not.
					EventBus.getDefault().postSticky(new EventMessage.VisibilityEvent(false));
					if (!autoUpdate) {
						notifyCheckFinished();
						Toast toast = Toast.makeText(App.getApplication(), "", Toast.LENGTH_SHORT);
						toast.setText("已是最新版本");
						/*设置土司位置*/
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					break;
				default:
					break;
			}
		}
	}
}
