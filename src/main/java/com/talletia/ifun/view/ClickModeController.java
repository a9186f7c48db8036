/*
 * A dialog that serves as the video playback control bar: it sits as a full-width strip along the
 * bottom of the screen, is not closed by outside touches, and passes those touches to the window
 * behind so the screen under it stays usable.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.talletia.ifun.R;

/**
 * 视频播放控制器
 */
public class ClickModeController extends BaseController {

    public ClickModeController(@NonNull Context context) {
        super(context, R.style.a_dialog);

        setContentView(R.layout.dialog_controller);

        initView();
        initEvent();

        //点击外部区域不关闭
        setCanceledOnTouchOutside(false);

        //定义控制器的显示位置宽  高
        Window window = getWindow();
        // Any failure in the window setup, including a null window, is only printed, and the
        // dialog is still built with its style's default layout.
        try {
            //窗口外的触摸事件传递给后面的窗口
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            window.setAttributes(params);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    protected void showStopIcon() {
        vIvPlay.setImageResource(R.drawable.ic_media_play);
    }

    @Override
    protected void showStartIcon() {
        vIvPlay.setImageResource(R.drawable.ic_media_stop);
    }
}
