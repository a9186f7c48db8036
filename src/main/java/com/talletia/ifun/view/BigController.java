/*
 * Shows a fixed-width, centered player controller window built on BaseController. It adds backward
 * and forward buttons that move the inherited seek bar by 2 and calls the inherited seekTo. It
 * also overrides the two icon hooks so the inherited play view shows the play image when stopped
 * and the pause image when started.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.talletia.ifun.R;
import com.talletia.ifun.base.utils.CommonUtils;

public class BigController extends BaseController {

    private ImageView mBackwardView;
    private ImageView mForwardView;

    public BigController(@NonNull Context context) {
        super(context);
        // The layout must be set first, because init looks up the backward and forward views in
        // it.
        setContentView(R.layout.controller_win_new);
        initView();
        initEvent();
        init();

        // Any failure while sizing the window is printed and ignored, so the window keeps its
        // default size.
        try {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // The window is 325dp wide and as tall as its content.
            params.width = CommonUtils.dpToPx(getContext(), 325.0F);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            getWindow().setAttributes(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init() {
        mBackwardView = (ImageView) findViewById(R.id.backward);
        mForwardView = (ImageView) findViewById(R.id.forward);

        mForwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickForward();
            }
        });

        mBackwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickBack();
            }
        });
    }

    @Override
    protected void showStopIcon() {
        vIvPlay.setImageResource(R.drawable.ic_play);
    }

    @Override
    protected void showStartIcon() {
        vIvPlay.setImageResource(R.drawable.ic_pause);
    }

    private void quickForward() {
        // Moves 2 ahead and caps at 100; for example, 99 becomes 100.
        seekTo(Math.min(100, vSeekBarProgress.getProgress() + 2));
    }

    private void quickBack() {
        // Moves 2 back and floors at 0; for example, 1 becomes 0.
        seekTo(Math.max(0, vSeekBarProgress.getProgress() - 2));
    }
}
