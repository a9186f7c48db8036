/*
 * Forwards one camera preview frame per request: requestPreviewFrame stores a handler and message
 * code, and the next onPreviewFrame sends the frame bytes with the resolution's width and height
 * as a Message to it. It then clears the handler, so later frames are only logged until another
 * request arrives.
 */
package com.talletia.ifun.scan.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * preview 回调
 */

final class CameraPreviewCallback implements Camera.PreviewCallback {

    //调试
    private static final String TAG = CameraPreviewCallback.class.getSimpleName();


    private final CameraConfigManager cameraConfigManager;
    private Handler resultHandler;
    private int resultMessageWhat;

    CameraPreviewCallback(CameraConfigManager cameraConfigManager) {
        this.cameraConfigManager = cameraConfigManager;
    }

    void requestPreviewFrame(Handler handler, int msgWhat) {
        this.resultHandler = handler;
        this.resultMessageWhat = msgWhat;
    }

    @Override
    public void onPreviewFrame(final byte[] data,final Camera camera) {

        // Without a known resolution, the frame is dropped and the pending request stays in place
        // for the next frame.
        Point size = this.cameraConfigManager.getCameraResolution();
        Handler thresultHandler = this.resultHandler;
        if(size != null && thresultHandler != null) {
            Message message = thresultHandler.obtainMessage(this.resultMessageWhat,size.x,size.y,data);
            message.sendToTarget();
            // Clearing the handler makes each request deliver exactly one frame.
            this.resultHandler = null;
        }else {
            Log.d(TAG,"Got preview callback, but no handler or resolution available");
        }
    }
}
