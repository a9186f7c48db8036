/*
 * Provides the failure handler that TransportErrorDispatcher creates when no other handler is set.
 * When there is no response (the device did not answer), it shows a fixed explanatory message: as
 * a long toast when no activity is on top, otherwise as a non-cancelable alert dialog on the top
 * activity, with at most one such dialog at a time. When there is a response, it shows a toast
 * with the error message. It always returns true.
 */
package com.talletia.callback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.talletia.ifun.application.App;
import com.talletia.ifun.base.activitystack.ActivityStack;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.im.ToastDialogs;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;

public class DefaultFailureCallback implements FailureCallback {
    private static final String TAG = "DefaultSetAVTransportFailureCallback";
    /**
     * Built on the first no-response failure and reused for every later one.
     */
    private String message = null;
    /**
     * Kept so that a failure arriving while the dialog is still showing does not stack a second
     * one; the button clears it.
     */
    private AlertDialog dialog;

    @Override
    public boolean handleFailure(AvTransportController controller, ActionInvocation invocation, UpnpResponse operation, String errorMessage) {
        Logger2.debug(TAG,errorMessage);
        if (operation == null){
            if (message == null){
                message = buildFailureMessage();
            }
            Activity activity = ActivityStack.getInstance().getTopActivity();
            if (activity == null){
                ToastDialogs.showCustomToast(App.getApplication(),message,Toast.LENGTH_LONG);
            }else {
                if (dialog == null || !dialog.isShowing()) {
                    dialog = new AlertDialog.Builder(activity)
                            .setTitle("温馨提示")
                            .setCancelable(false)
                            .setMessage(message)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Uses the outer field, not the parameter, so a later failure
                                    // sees null and can build a new dialog.
                                    if (DefaultFailureCallback.this.dialog != null){
                                        DefaultFailureCallback.this.dialog.dismiss();
                                        DefaultFailureCallback.this.dialog = null;
                                    }
                                }
                            })
                            .create();
                    dialog.show();
                }
            }
        }else {
            ToastDialogs.showWhiteToast(App.getApplication(), "推送失败:" + errorMessage);
        }
        return true;
    }

    private String buildFailureMessage(){
        return "目标播放设备未推送成功，可能有以下原因：\n" +
                "1.设备连接正常时，投屏未响应。请刷新手机端设备列表后重新选择；\n" +
                "2.电视端app掉线，请重启电视端app并重新连接；\n" +
                "3.请检查电视端app和手机端app是否在同一局域网；\n" +
                "4.请检查局域网网络是否可用。";
    }
}
