/*
 * A bottom sheet of actions on a comment (report, delete, copy and cancel) that forwards the
 * chosen action to one listener and then closes. Its views are only created in onCreate, so each
 * visibility setter stores a flag and also updates the views if they already exist. initViews
 * applies the stored flags, which lets callers set visibility either before or after the first
 * show. By default report and copy are shown and delete is hidden.
 */
package com.talletia.ifun.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.talletia.ifun.R;

/**
 * 评论操作框
 */
public class CommentOperationDialog extends Dialog implements View.OnClickListener {

    private TextView vTvReport;
    private TextView vTvDel;
    private TextView vTvCopy;
    private TextView vTvCancle;
    /**
     * Extra views that are hidden and shown together with the report and delete items.
     */
    private View vReprot;
    private View vDel;
    private boolean mIsReportVisible = true;
    private OperationItemClickListener mOnItemClickListener;
    private boolean mIsDelVisible = false;
    private boolean mIsCopyVisible = true;

    public CommentOperationDialog(@NonNull Context context) {
        super(context, R.style.share_dialog);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which Android requires for window feature requests.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_comment_operation);
        initViews();
    }

    private void initViews() {
        vTvReport = (TextView) findViewById(R.id.dialog_comment_operation_tv_report);
        vTvDel = (TextView) findViewById(R.id.dialog_comment_operation_tv_del);
        vTvCopy = (TextView) findViewById(R.id.dialog_comment_operation_tv_copy);
        vTvCancle = (TextView) findViewById(R.id.dialog_comment_operation_tv_cancle);

        vReprot = findViewById(R.id.dialog_comment_operation_v_report);
        vDel = findViewById(R.id.dialog_comment_operation_v_del);

        // Applies flags set before the dialog was first shown, when the views did not exist yet.
        vTvReport.setVisibility(mIsReportVisible ? View.VISIBLE : View.GONE);
        vReprot.setVisibility(mIsReportVisible ? View.VISIBLE : View.GONE);
        vTvDel.setVisibility(mIsDelVisible ? View.VISIBLE : View.GONE);
        vDel.setVisibility(mIsDelVisible ? View.VISIBLE : View.GONE);
        vTvCopy.setVisibility(mIsCopyVisible ? View.VISIBLE : View.GONE);

        vTvReport.setOnClickListener(this);
        vTvDel.setOnClickListener(this);
        vTvCopy.setOnClickListener(this);
        vTvCancle.setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        // With no listener set, taps do nothing and the dialog stays open, even on the cancel
        // item; outside taps don't close it either.
        if (this.mOnItemClickListener != null) {
            switch (v.getId()) {
                case R.id.dialog_comment_operation_tv_report:
                    this.mOnItemClickListener.onReport();
                    break;
                case R.id.dialog_comment_operation_tv_copy:
                    this.mOnItemClickListener.onCopy();
                    break;
                case R.id.dialog_comment_operation_tv_del:
                    this.mOnItemClickListener.onDelete();
                    break;
                case R.id.dialog_comment_operation_tv_cancle:
                    this.mOnItemClickListener.onCancel();
                    break;
            }
            dismiss();
        }
    }

    @Override
    public void show() {
        // Runs after super.show(), which creates the dialog on first show; zero decor padding lets
        // the full-width sheet reach both screen edges along the bottom.
        super.show();
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setAttributes(params);
        }
    }

    /**
     * 设置是否显示举报
     */
    public void setReportVisibility(boolean isReport) {
        this.mIsReportVisible = isReport;
        // Before onCreate the views are null, so only the flag is kept and initViews applies it
        // later.
        if (vTvReport != null && vReprot != null) {
            vTvReport.setVisibility(isReport ? View.VISIBLE : View.GONE);
            vReprot.setVisibility(isReport ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 设置删除可见
     */
    public void setDelVisibility(boolean isVisible) {
        this.mIsDelVisible = isVisible;
        if (vTvDel != null && vDel != null) {
            vTvDel.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            vDel.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 设置拷贝是否显示
     */
    public void setCopyVisibility(boolean isVisibility) {
        this.mIsCopyVisible = isVisibility;
        // Copy has no companion view, so only the text item is toggled.
        if (vTvCopy != null) {
            vTvCopy.setVisibility(isVisibility ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Each callback is followed by dismiss() in onClick, so implementations need not close the
     * dialog themselves.
     */
    public interface OperationItemClickListener {
        void onReport();

        void onDelete();

        void onCopy();

        void onCancel();
    }

    public void setOnOperationItemCLickListener(OperationItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

}
