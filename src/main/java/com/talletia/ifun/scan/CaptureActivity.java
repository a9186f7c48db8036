/*
 * Runs a device-pairing scanner: a camera frame, a picked gallery image or a typed code each
 * become a device code plus an optional name, and that code drives a local or remote connection.
 * The camera path starts once the preview surface exists, when initCamera builds a
 * CaptureActivityHandler; decoded results come back through handleDecodedResult into
 * processScanResult. Remote connections go through connectIfLoggedIn, which may open the login
 * screen first and resume from onResume. connectRemoteDevice then opens an existing chat or runs
 * RemoteBindTask, whose success is posted to the static BindResultHandler to open the chat and
 * finish the screen. The fields deviceCode, deviceName, sourceType and deviceFound carry state
 * between these steps.
 */
package com.talletia.ifun.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWDBContact;
import com.alibaba.mobileim.login.YWLoginState;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.talletia.device.DeviceManager;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.newlogin.LoginNewActivity;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.BitmapUtils;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.ImagePicker;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.base.utils.UriPathUtils;
import com.talletia.ifun.bean.QrCodeBean;
import com.talletia.ifun.im.ContactTribeUtils;
import com.talletia.ifun.im.FriendsUpdateCallback;
import com.talletia.ifun.im.ImCoreHolder;
import com.talletia.ifun.im.ImUserRegister;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.model.MacIsRegisterModelImpl;
import com.talletia.ifun.scan.camera.CameraManager;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.talletia.ifun.view.PwdEditText;
import com.talletia.ifun.view.ScaningDialog;
import com.talletia.util.DidlUtil;
import com.talletia.util.InSampleSizeCalculator;
import com.talletia.util.PreferenceStore;
import com.talletia.ifun.base.utils.statistics.StatisticsHelper;
import com.talletia.util.stats.EventReporter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collection;

import org.jupnp.model.meta.Device;

/**
 * Opens the camera and scans device QR codes on a background thread. Codes can
 * also be decoded from a gallery image or typed in by hand.
 * 
 */
public final class CaptureActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener {

	private static final String TAG = "wxt";

	/**
	 * One second. It is the pause before a picked image is decoded and the delay before the
	 * preview restarts after a rejected or failed result.
	 */
	private static final long DEFAULT_DELAY_MS = 1000L;

	private CameraManager cameraManager;
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	private boolean hasSurface;
	private Collection<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private BeepManager beepManager;
	/**
	 * Holds a result that sendDecodeResult received while handler was null; it is delivered and
	 * cleared once initCamera creates the handler.
	 */
	private com.google.zxing.Result lastResult;

	private PwdEditText codeInput;// 手输码

	/**
	 * Created on the first showScanningDialog call and reused afterwards.
	 */
	private ScaningDialog scaningDialog;
	/**
	 * Request code passed to ImagePicker and matched again in onActivityResult.
	 */
	public static final int REQUEST_PICK_IMAGE = 1;
	/**
	 * 标识连接来源，用于百度统计
	 */
	private String sourceType;

	/**
	 * 与远端服务连接对应的Handler,处理连接结果
	 */
	private static BindResultHandler bindHandler;
	/**
	 * The what value of the delayed message RemoteBindTask posts to bindHandler; onDestroy of the
	 * owning screen removes any that are still pending.
	 */
	private static final int MSG_BIND_RESULT = 0;

	/**
	 * Set only when a code's JSON names a UDN that DeviceManager finds locally. reportConnection
	 * sends it as supportTT for remote connections, and it is reset on typed input and on any
	 * rejected code.
	 */
	private boolean deviceFound;// 是否找到二维码对应的本地设备

	/**
	 * Last code and name taken from a QR code or typed in, kept across the login round trip so
	 * that onResume can reconnect.
	 */
	private String deviceCode, deviceName;
	/**
	 * True while a login screen opened by connectIfLoggedIn is pending; onResume clears it and
	 * retries the connection.
	 */
	private boolean needLogin;

	ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	CameraManager getCameraManager() {
		return cameraManager;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keep the screen on while scanning
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.capture);

		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		beepManager = new BeepManager(this);

		// Pins the requested orientation to portrait or landscape, based on the configuration
		// present when the screen is created.
		if (this.getResources().getConfiguration().orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// Replaces the static handler with one weakly bound to this instance; RemoteBindTask posts
		// bind results to whichever handler is stored here.
		bindHandler = new BindResultHandler(this);
	}

	@Override
	protected void onResume() {

		super.onResume();
		// A new CameraManager is built on each resume because onPause closes the driver, and the
		// viewfinder is rebound to it.
		cameraManager = new CameraManager(getApplication());

		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		viewfinderView.setCameraManager(cameraManager);
		// 设置从本地相册选择图片解码监听
		findViewById(R.id.get_local_pic).setOnClickListener(this);

		findViewById(R.id.tv_back).setOnClickListener(this);

		// 键盘输入码 扫描
		codeInput = (PwdEditText) findViewById(R.id.code_input);
		// Typed codes are cleaned the same way as scanned ones, with spaces removed and letters
		// lowercased, so 'AB 12' becomes 'ab12'. They carry no JSON part, so they always go the
		// remote route, tagged with sourceType 'input' for reportConnection.
		codeInput.setOnInputFinishListener(new PwdEditText.OnInputFinishListener() {

			@Override
			public void onInputFinish(String password) {
				deviceCode = password == null ? "" : password.replaceAll(" ", "").toLowerCase();
				// 手输码没有设备名
				deviceName = null;
				if (TextUtils.isEmpty(deviceCode)) {
					ToastDialogs.showWhiteToast(CaptureActivity.this, "设备码格式错误!");
					return;
				}
				sourceType = "input";
				deviceFound = false;
				connectIfLoggedIn(deviceCode, deviceName);
			}
		});

		// Stays null until initCamera opens the camera; results decoded before then are kept in
		// lastResult.
		handler = null;

		// 显示扫描框
		showViewfinder();
		// The beep and the inactivity timer are reopened here because onPause closes them.
		beepManager.prepare();
		inactivityTimer.onResume();

		// Both values are passed as null to each new CaptureActivityHandler.
		decodeFormats = null;
		characterSet = null;

		SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
		}
		// 登录返回后继续连接之前的设备

		if (needLogin && !TextUtils.isEmpty(deviceCode) && UserManager.getInstance().isLoggedIn()) {
			// Cleared before posting, so a later resume does not queue a second reconnect.
			needLogin = false;
			// Reconnects two seconds after returning from login, using the code and name kept from
			// before the login screen opened.
			bindHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					connectRemoteDevice(deviceCode, deviceName);
				}
			}, 2000);
		}
	}

	@Override
	protected void onPause() {
		// Stops the preview and the decode thread and drops queued decode results before the
		// camera closes. Nulling handler means the image-decoding thread sends no further
		// messages.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		inactivityTimer.onPause();
		beepManager.close();
		cameraManager.closeDriver();
		// Without a surface, the callback registered in onResume is still waiting, so it is
		// removed here and cannot start initCamera while the screen is paused.
		if (!hasSurface) {
			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}

		super.onPause();

	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		// Drops a pending bind result so no chat opens after this screen is gone. A handler that a
		// newer screen has put in the static field is left to that screen.
		if (bindHandler != null && bindHandler.activityRef.get() == this) {
			bindHandler.removeMessages(MSG_BIND_RESULT);
			bindHandler = null;
		}
		super.onDestroy();
	}

	@Override
	public void finish() {
		// Hides the code-input keyboard on every exit path: the back key, the back button,
		// successful connections and the bind handler.
		CommonUtils.hideSoftInput(this, codeInput);
		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_CAMERA:
			// Handle these events so they don't launch the Camera app
			return true;
			// Use volume up/down to turn on light
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			cameraManager.setTorch(false);
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
			cameraManager.setTorch(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick that returns data is decoded; a cancelled pick does nothing.
		if (requestCode == REQUEST_PICK_IMAGE) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				Uri originalUri = data.getData();
				if (originalUri != null) {
					decodeImageFromUri(originalUri);
				} else {
					ToastDialogs.showWhiteToast(this, "图片获取失败！");
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * 解码uri标识的图片
	 * 
	 * @param imageUri
	 */
	public void decodeImageFromUri(final Uri imageUri) {
		// Stopping the preview pauses camera decoding while the picked image is processed;
		// dismissScanningDialog restarts the preview when the handler reports an outcome.
		showScanningDialog();

		// Decoding runs on a plain thread, and its outcome reaches the UI thread only as a handler
		// message. While handler is null, no message is sent.
		new Thread(new Runnable() {

			@Override
			public void run() {
				com.google.zxing.Result result = null;
				try {
					// 延时后再解码
					Thread.sleep(DEFAULT_DELAY_MS);
					String imagePath = UriPathUtils.getPath(CaptureActivity.this, imageUri);
					Logger2.debug(CaptureActivity.class.getSimpleName(), "image path: " + (imagePath == null ? "null"
							: imagePath));
					// The bounds given are half the screen width and height, for example 540 x 960
					// on a 1080 x 1920 screen.
					InSampleSizeCalculator calculator = new InSampleSizeCalculator(CommonUtils
							.getScreenWidth(CaptureActivity.this) / 2, CommonUtils.getScreenHeight(CaptureActivity.this) / 2);
					Bitmap src = BitmapUtils.decodeFileSampled(imagePath, calculator);
					// A null bitmap is reported as decode_bitmap_failed.
					if (src == null) {
						if (handler != null) {
							Message.obtain(handler, R.id.decode_bitmap_failed).sendToTarget();
						}
						return;
					}

					MultiFormatReader reader = new MultiFormatReader();
					int width = src.getWidth();
					int height = src.getHeight();
					// Copies ARGB pixels row by row, with the stride equal to the width, into the
					// luminance source ZXing reads. The array holds width*height ints, for example
					// 518,400 for a 540 x 960 image.
					int[] pixels = new int[width * height];
					src.getPixels(pixels, 0, width, 0, 0, width, height);
					RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
					BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
					// ZXing throws NotFoundException when no code is found; the catch leaves
					// result null, so the failure branch below runs.
					result = reader.decode(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					ToastDialogs.showWhiteToast(CaptureActivity.this, "图片太大，内存不够用咯 o(︶︿︶)o ");
				}

				Logger2.debug(CaptureActivity.class.getSimpleName(), "decode result: " + (result == null ? "null" : result));
				if (result != null) {
					if (handler != null) {
						// Set before posting, so processScanResult keeps 'identification' instead
						// of defaulting to 'scan'.
						sourceType = "identification";
						Message m = Message.obtain(handler, R.id.decode_succeeded, result);
						Bundle bundle = new Bundle();
						m.setData(bundle);
						m.sendToTarget();
					}
				} else {
					// 扫描不到二维码,通知主线程提示
					if (handler != null) {
						Message.obtain(handler, R.id.decode_bitmap_failed).sendToTarget();
					}
				}
			}
		}).start();
	}

	public void showScanFailedToast() {
		Toast toast = Toast.makeText(CaptureActivity.this, R.string.scan_failed, Toast.LENGTH_LONG);
		toast.setText(R.string.scan_failed);
		toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER, 0, 0);
		toast.show();
	}

	public void showScanningDialog() {
		if (scaningDialog == null) {
			scaningDialog = new ScaningDialog(this, R.style.image_dialog);
		}
		scaningDialog.show();
		if (cameraManager != null) {
			cameraManager.stopPreview();
		}
	}

	/**
	 * The preview restarts only if the dialog has been created at some point.
	 */
	public void dismissScanningDialog() {
		if (scaningDialog != null) {
			scaningDialog.dismiss();
			if (cameraManager != null) {
				cameraManager.startPreview();
			}
		}
	}

	/**
	 * 按比例缩小图片
	 * 
	 * @param origin
	 * @return
	 */
	public static Bitmap scaleBitmap(Bitmap origin) {
		if (origin == null) {
			return null;
		}
		int height = origin.getHeight();
		int width = origin.getWidth();
		// Integer ratio of the area to 160,000 pixels. A 1600 x 1200 image gives 12, so each side
		// is multiplied by 1/sqrt(12), about 0.289, which yields roughly 462 x 346. Images under
		// 320,000 pixels give 0 or 1 and are returned unchanged.
		int scale = width * height / (400 * 400);
		if (scale <= 1) {
			return origin;
		}
		Matrix matrix = new Matrix();
		matrix.postScale((float) (1.0 / Math.sqrt(scale)), (float) (1.0 / Math.sqrt(scale))); // 长和宽放大缩小的比例
		Bitmap resizeBmp = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
		return resizeBmp;
	}

	/**
	 * Hands a decoded result to the handler, or keeps it until the handler
	 * exists.
	 * 
	 * @param barcode
	 *            Unused.
	 * @param rawResult
	 *            The contents of the barcode.
	 */
	private void sendDecodeResult(Bitmap barcode, com.google.zxing.Result rawResult) {
		// With no handler, the result is parked. initCamera calls this method with null after
		// creating the handler, which flushes a parked result as decode_succeeded; a null call
		// with nothing parked sends nothing.
		if (handler == null) {
			// handler还未创建，先保存结果
			lastResult = rawResult;
		} else {
			if (rawResult != null) {
				lastResult = rawResult;
			}
			if (lastResult != null) {
				Message message = Message.obtain(handler, R.id.decode_succeeded, lastResult);
				handler.sendMessage(message);
			}
			lastResult = null;
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Only logs the problem; a null holder still reaches initCamera, which throws
		// IllegalStateException.
		if (holder == null) {
			Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
		}
		// Guards against a second initialization; onResume checks the same flag to start the
		// camera directly when the surface survived a pause.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so the next onResume waits for surfaceCreated again.
		hasSurface = false;

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	/**
	 * A valid barcode has been found, so give an indication of success and show
	 * the results.
	 * 
	 * @param rawResult
	 *            The contents of the barcode.
	 */
	public void handleDecodedResult(com.google.zxing.Result rawResult) {
		// Resets the inactivity timer, parses the raw text into a typed ParsedResult and beeps
		// before the result is checked and acted on.
		inactivityTimer.onActivity();
		ParsedResult result = ResultParser.parseResult(rawResult);
		beepManager.playBeep();
		processScanResult(rawResult, result);
	}

	private void processScanResult(com.google.zxing.Result rawResult, ParsedResult result) {
		// 如果扫到的是非推推设备二维码,不做处理
		try {
			// Accepts only TEXT codes that contain TUITUI and split on '|' into at least three
			// fields: a marker, a device code, a name and an optional JSON field. For example,
			// 'TUITUI|AB 12|Living room' gives code 'ab12' and name 'Living room', then goes
			// remote. Each rejection is thrown and handled by the catch at the end.
			String rawText = rawResult.getText();
			String barCodeFormat = result.getType().toString();
			if (!rawText.contains("TUITUI") || !barCodeFormat.equals("TEXT")) {
				throw new IllegalArgumentException("不支持非推推设备二维码！");
			}
			// 这里格式为：TUITUI|xxx|xx
			// xxx:推推设备标识
			// xx:设备名称
			String[] info = rawText.split("\\|");
			if (info == null || info.length < 3) {
				throw new IllegalArgumentException("不支持非推推设备二维码！");
			}

			deviceCode = info[1] == null ? "" : info[1].replaceAll(" ", "").toLowerCase();
			if (TextUtils.isEmpty(deviceCode)) {
				throw new IllegalArgumentException("设备码格式错误!");
			}

			deviceName = info[2];

			// Keeps a source already set by the image path; otherwise it is a camera scan.
			if (sourceType == null) {
				sourceType = "scan";
			}
			// Field 3 is JSON read into a QrCodeBean. Its UDN is looked up among local devices,
			// and CONNECTTYPE picks the route: 1 is local only and throws on failure, 2 is remote,
			// and 3 tries local first, then remote. Malformed JSON also ends in the catch.
			if (info.length > 3) {
				// 字符串对应到QrCodeBean对象
				QrCodeBean codeBean = JSON.parseObject(info[3], QrCodeBean.class);
				// 查找dmr设备
				String udn = codeBean.getUDN();
				Device dmr = DeviceManager.getInstance().findDeviceByName(udn);
				if (dmr != null) {
					deviceFound = true;
				}
				if (codeBean.getCONNECTTYPE() == 1) {
					// 1:只连接本地设备
					if (!DeviceManager.getInstance().selectDevice(dmr)) {
						throw new IllegalArgumentException("连接失败,请检查当前设备和目标设备是否在同一WiFi下~~");
					} else {

						reportConnection(sourceType, "local", dmr);
						// A successful local connection ends scanning.
						this.finish();
					}
				} else if (codeBean.getCONNECTTYPE() == 2) {
					// 2:连接远程设备
					connectIfLoggedIn(deviceCode, deviceName);
				} else if (codeBean.getCONNECTTYPE() == 3) {
					// 3:本地可连接就连接本地，否则就连接远程
					if (DeviceManager.getInstance().selectDevice(dmr)) {
						reportConnection(sourceType, "local", dmr);
						this.finish();
					} else {
						connectIfLoggedIn(deviceCode, deviceName);
					}
				}
			} else {
				// 无设备信息的二维码，连接远程
				connectIfLoggedIn(deviceCode, deviceName);
			}
		} catch (Exception e) {
			// Resets per-attempt state, so the next code reports its own source. An exception
			// without a message shows no toast, but the preview still restarts after one second.
			sourceType = null;
			deviceFound = false;
			String errorInfo = e.getMessage();
			if (errorInfo != null) {
				ToastDialogs.showWhiteToast(this, errorInfo);
			}

			// 延时恢复预览
			restartPreviewDelayed(DEFAULT_DELAY_MS);
		}
	}

	/**
	 * 需要登录时打开登录界面，否则连接远程设备
	 *
	 */
	private void connectIfLoggedIn(String deviceCode, String deviceName) {
		// Stored so that onResume can resume this connection once the login screen returns.
		needLogin = startLoginIfNeeded();
		if (!needLogin) {
			connectRemoteDevice(deviceCode, deviceName);
		}
	}

	private boolean startLoginIfNeeded() {
		boolean needLogin = false;
		// Login is required only when the registration state is REGISTER or ERROR and no user is
		// logged in. The login screen then starts, and the caller skips connecting.
		if ((MacIsRegisterModelImpl.MacRegisterState.REGISTER == MacIsRegisterModelImpl.getInstance().getRegisterState()
				|| MacIsRegisterModelImpl.MacRegisterState.ERROR == MacIsRegisterModelImpl.getInstance().getRegisterState())
				&& !UserManager.getInstance().isLoggedIn()) {
			startActivity(new Intent(this, LoginNewActivity.class));
			needLogin = true;
		}
		return needLogin;
	}

	/**
	 * 连接远端服务器：已有联系人则直接打开聊天，否则查询并绑定
	 * 
	 */
	private void connectRemoteDevice(String deviceCode, String remark) {
		// 预检查IM是否登陆
		YWIMCore imCore = ImCoreHolder.getImCore();
		// Requires the IM core to be logged in. A known contact or tribe for the code opens its
		// chat directly; otherwise RemoteBindTask checks the account and binds it. If the chat
		// fails to open, the screen stays.
		if (imCore != null && imCore.getLoginState() == YWLoginState.success) {
			Object contact = ContactTribeUtils.findContactOrTribe(deviceCode);
			if (contact != null) {// 存在直接跳转到聊天界面，否则进行绑定
				boolean openSuccess = ContactTribeUtils.openChat(contact);
				if (openSuccess) {
					// An IYWDBContact is reported as 'remote'; any other match counts as a tribe
					// and is reported as 'remoteTribe'.
					String remoteType = contact instanceof IYWDBContact ? "remote" : "remoteTribe";
					reportConnection(sourceType, remoteType, null);
					this.finish();
				}
			} else {
				new RemoteBindTask(deviceCode, remark, this).execute();
			}
		} else {
			ToastDialogs.showShortToast("远程服务不可用,请检查您的网络!");
		}
	}

	/**
	 * 功能：返回或从本地相册选择图片
	 *
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.get_local_pic:
			// The picked image comes back through onActivityResult under REQUEST_PICK_IMAGE.
			ImagePicker.pickImage(this, REQUEST_PICK_IMAGE);
			break;
		default:
			break;
		}

	}

	/**
	 * 重启预览delay 秒恢复扫描
	 * 
	 * @param delayMS
	 */
	public void restartPreviewDelayed(long delayMS) {
		// CaptureActivityHandler restarts frame requests only from its SUCCESS state, which
		// decode_succeeded sets; without a handler, only the viewfinder is shown.
		if (handler != null) {
			handler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
		}
		showViewfinder();
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		// A surface callback that arrives after the camera is already open is ignored.
		if (cameraManager.isOpen()) {
			Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
			return;
		}
		try {
			cameraManager.openDriver(surfaceHolder);
			if (handler == null) {
				// Creating the handler starts the preview and the decode thread.
				handler = new CaptureActivityHandler(this, decodeFormats, characterSet, cameraManager);
			}
			// Flushes any result parked in lastResult while the handler did not exist.
			sendDecodeResult(null, null);
		} catch (IOException ioe) {
			Log.w(TAG, ioe);
			showCameraErrorDialog();
		} catch (RuntimeException e) {
			Log.w(TAG, "Unexpected error initializing camera", e);
			showCameraErrorDialog();
		}
	}

	/**
	 * 显示无法打开相机对话框
	 */
	private void showCameraErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(getString(R.string.msg_camera_framework_bug));
		builder.setPositiveButton(R.string.button_ok, new CameraErrorListener(this));
		builder.setOnCancelListener(new CameraErrorListener(this));
		builder.show();
	}

	private void showViewfinder() {
		viewfinderView.setVisibility(View.VISIBLE);
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	/**
	 * internal class for bind result display
	 *
	 *
	 */
	static class BindResultHandler extends Handler {

		/**
		 * Weak, so a delayed bind message does not keep a finished screen in memory.
		 */
		WeakReference<Activity> activityRef;

		public BindResultHandler(Activity actvity) {
			activityRef = new WeakReference<Activity>(actvity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Refreshes contacts and tribes, then looks up the code. A match opens the chat and
			// reports a remote connection with the screen's sourceType; no match means the bind
			// request is still waiting for the other side. The screen finishes in both cases.
			switch (msg.what) {
			case MSG_BIND_RESULT:
				// 1.刷新联系人
				ContactTribeUtils.refreshContacts();
				ContactTribeUtils.fetchAllTribes((IWxCallback) null);
				// 2.打开聊天界面
				String deviceCode = (String) msg.obj;
				Object contact = ContactTribeUtils.findContactOrTribe(deviceCode);
				if (contact != null) {
					ContactTribeUtils.openChat(contact);
					ToastDialogs.showWhiteToast(App.getApplication(), "设备连接成功!");

					Activity activity = activityRef.get();
					if (activity != null && !activity.isFinishing() && activity instanceof CaptureActivity) {
						CaptureActivity captureActivity = (CaptureActivity) activity;
						String remoteType = contact instanceof IYWDBContact ? "remote" : "remoteTribe";
						captureActivity.reportConnection(captureActivity.sourceType, remoteType, null);
					}
				} else {
					ToastDialogs.showWhiteToast(App.getApplication(), "绑定申请已发送，对方打开多屏推推App后即可绑定成功~~");
				}
				// 3.finish capture界面
				Activity activity = activityRef.get();
				if (activity != null && !activity.isFinishing()) {
					activity.finish();
				}
				break;

			default:
				break;
			}
		}

	}

	/**
	 * private class to manage bind events
	 * 
	 */
	static class RemoteBindTask extends AsyncTask<String, Void, Boolean> {
		private String deviceCode;
		private String remark;
		private WeakReference<Activity> activityRef;

		public RemoteBindTask(String deviceCode, String remark, Activity activity) {
			this.deviceCode = deviceCode;
			this.remark = remark;
			this.activityRef = new WeakReference<Activity>(activity);
		}

		/**
		 * execute() is called without arguments, so params is empty and only the stored deviceCode
		 * is checked, off the UI thread.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			return queryDeviceOnline(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onBindResult(result);
		}

		protected Boolean queryDeviceOnline(String... params) {
			return ImUserRegister.userExists(deviceCode);
		}

		/**
		 * When the account exists, this adds the contact and stores a non-empty name under
		 * deviceCode + 'remark', for example the key 'ab12remark'. It then posts MSG_BIND_RESULT
		 * after two seconds if the screen is still open. Otherwise it shows a toast and restarts
		 * the preview after one second.
		 */
		protected void onBindResult(Boolean result) {
			StatisticsHelper.onEvent(App.getApplication(), "remote_manager_device_code", null);
			if (result) {
				ContactTribeUtils.addContact(deviceCode, new FriendsUpdateCallback() {

					@Override
					public void onSuccess(Object... arg0) {

					}

					@Override
					public void onError(int errCode, String description) {

					}

				});
				if (!TextUtils.isEmpty(remark)) {
					PreferenceStore.getInstance().putValue(deviceCode + "remark", remark);
				}

				Activity activity = activityRef.get();
				if (activity != null && !activity.isFinishing() && activity instanceof CaptureActivity) {
					CaptureActivity captureActivity = (CaptureActivity) activity;
					Message msg = Message.obtain();
					msg.what = MSG_BIND_RESULT;
					msg.obj = deviceCode;
					// Sent through the static field, so it reaches the handler of the newest
					// CaptureActivity.
					bindHandler.sendMessageDelayed(msg, 2000);
				}

			} else {
				ToastDialogs.showWhiteToast(App.getApplication(), "联网失败或帐号有误，联网后重新输入吧~~");
				Activity activity = activityRef.get();
				if (activity != null && !activity.isFinishing() && activity instanceof CaptureActivity) {
					CaptureActivity captureActivity = (CaptureActivity) activity;
					captureActivity.restartPreviewDelayed(DEFAULT_DELAY_MS);
				}
			}
		}

	}

	/**
	 * 
	 * @param mode
	 *            连接方式，扫描 | 识别 | 输入
	 * @param dmrType
	 *            设备类型，远程个人 | 远程组 | 本地
	 * @param device
	 *            本地设备，远程时为null
	 */
	private void reportConnection(String mode, String dmrType, Device device) {
		// Nothing is reported without a source. Remote types count as TuiTui, with supportTT taken
		// from deviceFound. Local devices use DidlUtil to choose TuiTui or the device's
		// manufacturer, falling back to 'unkonwn' when that is empty.
		if (mode != null) {
			String manufacture = "unkonwn";
			String supportTT = "false";
			if ("remote".equals(dmrType) || "remoteTribe".equals(dmrType)) {
				// 远程TuiTui
				supportTT = deviceFound ? "true" : "false";
				manufacture = "TuiTui";
			} else {
				// 本地
				if (device != null && !DidlUtil.isTuituDevice(device)) {
					// 非推推
					manufacture = DidlUtil.getManufacturer2(device);
					supportTT = "false";
					if (TextUtils.isEmpty(manufacture))
						manufacture = "unkonwn";
				} else if (device != null && DidlUtil.isTuituDevice(device)) {
					// 推推
					manufacture = "TuiTui";
				}
			}
			EventReporter.reportDmrConnect(this, mode, dmrType, supportTT, manufacture);

			Logger2.debug("DK", "百度统计连接Dmr设备事件 --- 连接模式: " + mode
					+ " Dmr设备类型: " + dmrType
					+ " 设备码: " + (deviceCode == null ? "null" : deviceCode)
					+ " 设备名: " + (deviceName == null ? "null" : deviceName));
		}

	}

}
