package com.talletia.ifun.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.talletia.ifun.R;
import com.talletia.ifun.scan.camera.CameraManager;

import java.util.Collection;

/**
 * This class handles all the messaging which comprises the state machine for
 * capture.
 * 
 */
public final class CaptureActivityHandler extends Handler {

	private final CaptureActivity activity;
	private final DecodeThread decodeThread;
	private State state;
	private final CameraManager cameraManager;

	/**
	 * PREVIEW while a frame request is outstanding, SUCCESS after a decode, DONE after quit.
	 */
	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	CaptureActivityHandler(CaptureActivity activity, Collection<BarcodeFormat> decodeFormats, String characterSet,
			CameraManager cameraManager) {
		this.activity = activity;
		decodeThread = new DecodeThread(activity, decodeFormats, characterSet, new ViewfinderResultPointCallback(activity
				.getViewfinderView()));
		decodeThread.start();
		// Starts as SUCCESS so the constructor's restartPreviewAndDecode passes its guard and
		// requests the first frame.
		state = State.SUCCESS;
		// Start ourselves capturing previews and decoding.
		this.cameraManager = cameraManager;
		cameraManager.startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case R.id.restart_preview:
			restartPreviewAndDecode();
			break;
		case R.id.decode_succeeded:
			// No new frame is requested here; decoding resumes only on restart_preview.
			state = State.SUCCESS;
			activity.handleDecodedResult((Result) message.obj);
			activity.dismissScanningDialog();// 隐藏对话框
			break;

		case R.id.decode_failed:
			// We're decoding as fast as possible, so when one decode fails,
			// start another.
			state = State.PREVIEW;
			cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
			Log.i("wxt", "decode_failed");
			break;
		case R.id.decode_bitmap_failed:
			activity.dismissScanningDialog();// 隐藏对话框
			activity.showScanFailedToast();
			Log.i("wxt", "decode_bitmap_failed");
			break;
		case R.id.return_scan_result:
			activity.setResult(Activity.RESULT_OK, (Intent) message.obj);
			activity.finish();
			break;
		default:
			break;
		}
	}

	public void quitSynchronously() {
		state = State.DONE;
		// Stops the preview and the decode thread first, so no new decode messages are sent after
		// the queue is cleared below.
		cameraManager.stopPreview();
		Message quit = Message.obtain(decodeThread.getHandler(), R.id.quit);
		quit.sendToTarget();
		try {
			// Wait at most half a second; should be enough time, and onPause()
			// will timeout quickly
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// continue
		}

		// Be absolutely sure we don't send any queued up messages
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
	}

	private void restartPreviewAndDecode() {
		// Only from SUCCESS, so repeated restart messages never queue several frame requests.
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
			activity.drawViewfinder();
		}
	}

}
