/*
 * A bottom-anchored playback controller dialog for preview mode built on BaseController. It sets
 * its own layout, runs the inherited view and event setup, and stretches the window to full width.
 * Its overrides swap the play and stop drawables between the two icon states.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.WindowManager;

import com.talletia.ifun.R;

public class PreviewModeController extends BaseController {
    public PreviewModeController(@NonNull Context context) {
        super(context);

        setContentView(R.layout.dialog_controller);

        // Called after setContentView, so the layout is in place when they run.
        initView();
        initEvent();

        // Sizing errors are only printed, and the dialog keeps its default window size.
        try {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL;
            getWindow().setAttributes(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void showStopIcon() {
        // 预览模式下使用这种展示方式
        vIvPlay.setImageResource(R.drawable.ic_media_play);
    }

    @Override
    protected void showStartIcon() {
        // 预览模式下使用这种展示方式
        vIvPlay.setImageResource(R.drawable.ic_media_stop);
    }
}
