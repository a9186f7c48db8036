/*
 * Shows a fixed guide layout in a dialog 300 dp wide and as tall as its content, closed by its
 * confirm button or by a touch outside. The layout is inflated and the window sized in onCreate,
 * so both take effect on first show.
 */
package com.talletia.ifun.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.talletia.ifun.R;
import com.talletia.ifun.base.utils.CommonUtils;

/**
 * pc客户端的安装引导
 */
public class InstallPcGuideDialog extends Dialog {

    private Context mContext;

    /**
     * themeResId goes straight to Dialog; cancelling on an outside touch is enabled from
     * construction.
     */
    public InstallPcGuideDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
        this.setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        // Inflated with no parent, so the root's layout params are dropped; the window attributes
        // set below give the size instead.
        View view = LayoutInflater.from(mContext).inflate(R.layout.install_pc_guide, null);
        setContentView(view);
        Button confirm = (Button) view.findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // The width is converted from 300 dp to pixels by CommonUtils.dpToPx, so it scales
            // with screen density.
            params.width = CommonUtils.dpToPx(mContext, 300.0F);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }
}
