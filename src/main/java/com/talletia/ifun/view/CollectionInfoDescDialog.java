/*
 * A consent dialog that asks whether analysis information may be collected, centered with a 15 dp
 * margin on each side. Touching outside, cancel and back are all blocked, so only its two buttons
 * act. Agree just calls the caller's listener and leaves the dialog open. Disagree calls its
 * listener, dismisses, finishes every activity on the stack and ends the process. Both listeners
 * are optional and are skipped when null.
 */
package com.talletia.ifun.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.activitystack.ActivityStack;
import com.talletia.ifun.base.utils.CommonUtils;

/**
 * 收集分析信息描述对话框
 */
public class CollectionInfoDescDialog extends Dialog implements View.OnClickListener {

    private Button vAgree;
    private Button vDisAgree;
    private View.OnClickListener mOnClickAgreeListener;
    private View.OnClickListener mOnClickDisAgreeListener;

    public CollectionInfoDescDialog(@NonNull Context context) {
        super(context, R.style.common_dialog);
        setContentView(R.layout.dialog_collection_info_desc);
        initView();
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        //定义对话框的显示位置宽  高
        try {
            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // Screen width less 15 dp on both sides; e.g. a 1080 px wide screen where 15 dp is 45
            // px gives 1080 - 90 = 990 px.
            params.width = CommonUtils.getScreenWidth(App.getApplication()) - 2 * CommonUtils.dpToPx(getContext(), 15f);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        vAgree = (Button) findViewById(R.id.agree);
        vDisAgree = (Button) findViewById(R.id.disagree);

        vAgree.setOnClickListener(this);
        vDisAgree.setOnClickListener(this);
    }

    /**
     * Swallowing back, together with setCancelable(false), keeps the user from leaving without
     * making a choice.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.agree:
                if (mOnClickAgreeListener != null) {
                    mOnClickAgreeListener.onClick(v);
                }
                break;
            case R.id.disagree:
                if (mOnClickDisAgreeListener != null) {
                    mOnClickDisAgreeListener.onClick(v);
                }
                // The listener runs first, because after finishAll and System.exit(0) nothing else
                // in the app gets to run.
                dismiss();
                ActivityStack.getInstance().finishAll();
                System.exit(0);
                break;
        }
    }

    /**
     * 设置同意点击事件
     */
    public void setOnAgreeListener(View.OnClickListener onClickListener) {
        mOnClickAgreeListener = onClickListener;
    }

    /**
     * 设置不同意点击事件
     */
    public void setonDisAgreeListener(View.OnClickListener onClickListener) {
        mOnClickDisAgreeListener = onClickListener;
    }

}
