/*
 * Reacts to failed AV transport actions that came back with no UPnP response by searching the
 * network again for media renderers and showing a progress dialog over the top activity. Ten
 * seconds after the search starts, a delayed message reaches the handler. The handler then checks
 * whether the selected player's device is in DeviceManager's renderer list, shows a message if
 * there is no player or the device is missing, and dismisses the dialog. The progress dialog is
 * the state shared between handleFailure and the handler.
 */
package com.talletia.callback;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.talletia.Player.DlnaPlayer;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.device.DeviceManager;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.activitystack.ActivityStack;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.server.MediaServerManager;

import java.util.List;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.DeviceTypeHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.types.UDADeviceType;

public class AvTransportFailureCallback implements FailureCallback {

    private static final String logTag = "SetAVTransportFailureResearchCallback";
    /**
     * Delay between starting the search and checking the result, 10 * 1000 = 10000 ms, which gives
     * discovery time to refresh the renderer list.
     */
    private static final int timeoutMillis = 10 * 1000;
    /**
     * Created lazily and reused while the same activity stays on top; the handler dismisses it.
     */
    private ProgressDialog progressDialog;

    // After the renderer search times out, check whether the chosen renderer is still online
    private Handler handler = new Handler() {
        // Runs on the looper of the thread that built this callback, once per delayed message,
        // whatever the message's what value.
        @Override
        public void handleMessage(Message msg) {
            try {

                // This is DeviceManager's live list, so it holds whatever discovery has added or
                // removed during the delay.
                List<Device> renderers = DeviceManager.getInstance().getRenderers();
                MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
                if (null == player) {
                    ToastDialogs.showDialog(App.getApplication(), "未选择播放设备");
                } else {

                    // Assumes the current player is a DLNA player; any exception here or in the
                    // lookup is printed, and the finally block still closes the dialog.
                    Device device = ((DlnaPlayer) player).getDevice();
                    if (!renderers.contains(device)) {
                        ToastDialogs.showDialog(App.getApplication(), "请重新启动DMR设备");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    /**
     * Only acts when response is null, so failures that carry an HTTP or UPnP response just get
     * logged. It always returns true, whether or not a search was started.
     */
    @Override
    public boolean handleFailure(AvTransportController controller, ActionInvocation invocation, UpnpResponse response, String errorMessage) {
        Logger2.debug(logTag, errorMessage);
        if (null == response) {

            if (MediaServerManager.getInstance().getUpnpService() != null &&
                    MediaServerManager.getInstance().getUpnpService().getControlPoint() != null) {

                // Bound to whichever activity is on top now, and rebuilt when that activity changes;
                // no dialog is shown when no usable activity is on top.
                Activity topActivity = ActivityStack.getInstance().getTopActivity();
                // The renderer search below runs even when no dialog can be shown.
                if (null != topActivity && !topActivity.isFinishing()) {
                    if (null == progressDialog || progressDialog.getOwnerActivity() != topActivity) {
                        progressDialog = new ProgressDialog(topActivity);
                        progressDialog.setOwnerActivity(topActivity);
                        progressDialog.setTitle("发送失败，正在检查dmr是否在线");
                    }
                    progressDialog.show();
                }

                // Searches only for MediaRenderer devices of version 1; answering devices reach
                // DeviceManager through discovery, which the handler checks later.
                UDADeviceType serviceType = new UDADeviceType("MediaRenderer", 1);
                DeviceTypeHeader deviceTypeHeader = new DeviceTypeHeader(serviceType);
                MediaServerManager.getInstance().getUpnpService().getControlPoint().search(deviceTypeHeader);
                // Each failure with no response queues its own delayed check, so several failures
                // in a row give several checks and dismiss calls.
                handler.sendEmptyMessageDelayed(0, timeoutMillis);
            } else {
                Logger2.debug(logTag, "upnp service is null or control point is null");
            }
        }
        return true;
    }
}
