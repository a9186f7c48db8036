/*
 * Shows toasts from any thread by posting the work to a Handler bound to the main looper. Messages
 * go through String.format only when args are given. showToast is gated by the enabled flag, while
 * the other show methods always post. showCachedToast reuses one static Toast, so a new message
 * replaces the previous text instead of queuing a second toast.
 */
package com.talletia.ifun.base.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class ToastUtils {

    private static Handler handler = new Handler(Looper.getMainLooper());

    private static Toast toast;

    /**
     * Defaults to false, so showToast does nothing until setEnabled(true) is called.
     */
    public static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        ToastUtils.enabled = enabled;
    }

    public static void showToast(final Context context, final int duration, final String message, final Object... args) {
        if (enabled) {
            showNewToast(context, duration, message, args);
        }
    }

    public static void showCachedToast(final Context context, final int duration, final String message, final Object... args) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String message2;
                if (args.length > 0) {
                    message2 = String.format(message, args);
                } else {
                    message2 = message;
                }
                // The cached toast is built once, with the context and duration of the first call.
                // Later calls reuse it and change only the text.
                if (toast == null) {
                    toast = Toast.makeText(context, message2, duration);
                }
                toast.setText(message2);
                toast.show();
            }
        });
    }

    public static void showNewToast(final Context context, final int duration, final String message, final Object... args) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String message2;
                if (args.length > 0) {
                    message2 = String.format(message, args);
                } else {
                    message2 = message;
                }
                // A new Toast on each call, so toasts posted back to back are shown one after
                // another.
                Toast toast = Toast.makeText(context, message2, duration);
                toast.setText(message2);
                toast.show();
            }
        });
    }

    public static void showCenteredToast(final Context context, final int duration, final String message, final Object... args) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String message2;
                if (args.length > 0) {
                    message2 = String.format(message, args);
                } else {
                    message2 = message;
                }
                Toast toast = Toast.makeText(context, message2, duration);
                toast.setText(message2);
                toast.setGravity(Gravity.CENTER, 0, 0);//屏幕中央
                toast.show();
            }
        });
    }

    /**
     * The caller's view is shown centered as it is. The duration int is passed straight to
     * setDuration.
     */
    public static void showViewToast(final Context context, final View view, final int duration) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = new Toast(context);
                toast.setView(view);
                toast.setDuration(duration);
                toast.setGravity(Gravity.CENTER, 0, 0);//屏幕中央
                toast.show();
            }

        });
    }

    public static void showToastById(final Context context, final int duration, final int messageId, final Object... args) {
        // The string lookup runs on the calling thread, and only the display is posted. The
        // enabled flag is not consulted here.
        String message = context.getResources().getString(messageId);
        showNewToast(context, duration, message, args);
    }
}
