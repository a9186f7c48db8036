/*
 * Shows toasts and a simple dialog for the IM code. Plain-text toasts are passed to ToastUtils
 * with a chosen duration and placement, while the white and black variants inflate a layout
 * template, fill its text view and show it as a short custom-view toast.
 */
package com.talletia.ifun.im;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.ToastUtils;

public class ToastDialogs {

    public static void setLoggingEnabled(boolean enabled) {
        ToastUtils.setEnabled(enabled);
    }

    public static void showFormattedToast(Context context, final int duration, String template, Object... params) {
        ToastUtils.showToast(context, duration, template, params);
    }

    public static void showShortToast(String message) {
        // Uses the application context, so it can be called without an Activity; the duration is
        // always short.
        ToastUtils.showCachedToast(App.getApplication(), Toast.LENGTH_SHORT, message);
    }


    public static void showCustomToast(Context context, String message, int duration) {
        ToastUtils.showNewToast(context, duration, message);
    }

    public static void showErrorToast(Context context, String message, int duration) {
        ToastUtils.showCenteredToast(context, duration, message);
    }


    public static void showWhiteToastRes(Context context, int resId) {
        showWhiteToast(context, context.getResources().getString(resId));
    }

    public static void showWhiteToast(Context context, String message) {

        LayoutInflater inflate = LayoutInflater.from(context);
        // Inflated with no parent. Both templates must contain a TextView with id
        // toast_tv_content, or the setText call throws NullPointerException.
        View v = inflate.inflate(R.layout.layout_toast_template_white, null);

        TextView textView = (TextView) v.findViewById(R.id.toast_tv_content);

        textView.setText(message);

        ToastUtils.showViewToast(context, v, Toast.LENGTH_SHORT);
    }

    public static void showBlackToast(Context context, String message) {

        LayoutInflater inflate = LayoutInflater.from(context);
        View v = inflate.inflate(R.layout.layout_toast_template_black, null);

        TextView textView = (TextView) v.findViewById(R.id.toast_tv_content);

        textView.setText(message);

        ToastUtils.showViewToast(context, v, Toast.LENGTH_SHORT);
    }


    /**
     * 显示对话框
     *
     * @param message 消息
     */
    public static void showDialog(Context context, String message) {
        // Every call builds a new dialog whose single neutral button dismisses it. The context
        // must be able to show a window, such as an Activity.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("对话框")
                .setMessage(message)
                .setNeutralButton("看完了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                })
                .create();

        // A freshly created dialog is not yet showing, so show() runs on each call and repeated
        // calls stack separate dialogs.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

}
