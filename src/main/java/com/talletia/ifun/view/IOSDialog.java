/*
 * Confirmation dialog with an optional title, content text and up to two buttons. Because the
 * constructor is private, it can only be created through the nested Builder. The Builder collects
 * texts, listeners and colours, and build() shows each part only when its value was given; the
 * divider between the buttons shows only when both buttons do. build() does not show the dialog.
 * setTitle and setContent can later reveal and fill a part that build() hid.
 */
package com.talletia.ifun.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.ifun.base.utils.CommonUtils;

public class IOSDialog extends Dialog {
    //标题
    private TextView vTvTitle;
    //内容
    private TextView vTvContent;
    //确定部分
    private TextView vTvPositive;
    //取消部分
    private TextView vTvNegative;
    //底部显示如果取消与确定按钮有一个不显示就隐藏
    private View bottomDivider;

    /**
     * Private, so the Builder is the only way to create a dialog. It inflates the layout and keeps
     * the child views for the Builder to configure.
     */
    private IOSDialog(@NonNull Context context) {
        super(context, R.style.common_dialog);
        View view = LayoutInflater.from(context).inflate(R.layout.ios_style_dialog, null);
        setContentView(view);
        vTvTitle = (TextView) view.findViewById(R.id.ios_dialog_title);
        vTvContent = (TextView) view.findViewById(R.id.ios_dialog_content);
        vTvPositive = (TextView) view.findViewById(R.id.ios_dialog_positive_btn);
        vTvNegative = (TextView) view.findViewById(R.id.ios_dialog_negative_btn);
        bottomDivider = view.findViewById(R.id.ios_dialog_bottom_divider);
        // Touches outside the dialog do not cancel it.
        setCanceledOnTouchOutside(false);
        try {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            // The width is 80% of the screen, so 1080 px gives 864 px, and the height follows the
            // content.
            layoutParams.width = (int) (CommonUtils.getScreenWidth(context) * 0.8);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * String overload that fills the title view in the layout, not the window title that
     * Dialog.setTitle(CharSequence) sets. It also shows the view if build() hid it.
     */
    public void setTitle(String title) {
        if (vTvTitle != null) {
            if (vTvTitle.getVisibility() != View.VISIBLE) {
                vTvTitle.setVisibility(View.VISIBLE);
            }
            vTvTitle.setText(title);
        }
    }

    public void setContent(String content) {
        if (vTvContent != null) {
            if (vTvContent.getVisibility() != View.VISIBLE) {
                vTvContent.setVisibility(View.VISIBLE);
            }
            vTvContent.setText(content);
        }
    }

    /**
     * The CharSequence form keeps spans, such as image spans, in the content text.
     */
    public void setContent(CharSequence content) {
        if (vTvContent != null) {
            if (vTvContent.getVisibility() != View.VISIBLE) {
                vTvContent.setVisibility(View.VISIBLE);
            }
            vTvContent.setText(content);
        }
    }

    public static class Builder {
        /**
         * Every field starts as null or 0. Null parts are hidden, and a colour of 0 leaves the
         * layout's colour.
         */
        private Context context;
        private String title;
        private String content;
        private String positiveText;
        private String negativeText;
        private View.OnClickListener positiveListener;
        private View.OnClickListener negativeListener;
        private int positiveTextColor;
        private int negativeTextColor;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * 标题
         *
         * @param title
         * @return
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * 内容
         *
         * @param content
         * @return
         */
        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        /**
         * 确定按钮
         *
         * @param positiveText
         * @param positiveListener
         * @return
         */
        public Builder setPositiveButton(String positiveText, View.OnClickListener positiveListener) {
            this.positiveText = positiveText;
            this.positiveListener = positiveListener;
            return this;
        }

        /**
         * default positive button
         *
         * @param positiveListener
         * @return
         */
        public Builder setDefaultPositiveButton(View.OnClickListener positiveListener) {
            // Uses the app's commit string as the positive label.
            return setPositiveButton(context.getString(R.string.commit), positiveListener);
        }

        /**
         * 确定按钮颜色
         *
         * @param positiveTextColor
         * @return
         */
        public Builder setPositiveTextColor(int positiveTextColor) {
            this.positiveTextColor = positiveTextColor;
            return this;
        }

        /**
         * default negative button
         *
         * @param negativeListener
         * @return
         */
        public Builder setDefaultNegativeButton(View.OnClickListener negativeListener) {
            // Uses the app's cancel string as the negative label.
            return setNegativeButton(context.getString(R.string.cancel), negativeListener);
        }

        /**
         * 取消button颜色
         *
         * @param negativeTextColor
         * @return
         */
        public Builder setNegativeTextColor(int negativeTextColor) {
            this.negativeTextColor = negativeTextColor;
            return this;
        }

        /**
         * 取消button
         *
         * @param negativeText
         * @param negativeListener
         * @return
         */
        public Builder setNegativeButton(String negativeText, View.OnClickListener negativeListener) {
            this.negativeText = negativeText;
            this.negativeListener = negativeListener;
            return this;
        }

        public IOSDialog build() {
            IOSDialog iosDialog = new IOSDialog(context);
            if (iosDialog.vTvTitle != null) {
                // A null title hides the view, while an empty string still shows it.
                if (title == null) {
                    iosDialog.vTvTitle.setVisibility(View.GONE);
                } else {
                    iosDialog.vTvTitle.setText(title);
                    iosDialog.vTvTitle.setVisibility(View.VISIBLE);
                }
            }
            if (iosDialog.vTvContent != null) {
                if (content == null) {
                    iosDialog.vTvContent.setVisibility(View.GONE);
                } else {
                    iosDialog.vTvContent.setText(content);
                    iosDialog.vTvContent.setVisibility(View.VISIBLE);
                }
            }

            if (iosDialog.vTvPositive != null) {
                // A button is shown only when a listener is set. A text without a listener stays
                // hidden, and a listener without a text shows an empty label.
                if (positiveListener == null) {
                    iosDialog.vTvPositive.setVisibility(View.GONE);
                } else {
                    iosDialog.vTvPositive.setText(positiveText);
                    iosDialog.vTvPositive.setVisibility(View.VISIBLE);
                    // The listener is attached directly, so the dialog is not dismissed unless the
                    // listener calls dismiss().
                    iosDialog.vTvPositive.setOnClickListener(positiveListener);
                }

                // A colour is applied only when it is not 0, so the default 0 keeps the layout's
                // colour.
                if (positiveTextColor != 0) {
                    iosDialog.vTvPositive.setTextColor(positiveTextColor);
                }
            }
            if (iosDialog.vTvNegative != null) {
                if (negativeListener == null) {
                    iosDialog.vTvNegative.setVisibility(View.GONE);
                } else {
                    iosDialog.vTvNegative.setText(negativeText);
                    iosDialog.vTvNegative.setVisibility(View.VISIBLE);
                    iosDialog.vTvNegative.setOnClickListener(negativeListener);
                }
                if (negativeTextColor != 0) {
                    iosDialog.vTvNegative.setTextColor(negativeTextColor);
                }
            }
            try {
                // The divider between the buttons shows only when both are visible. For example, a
                // dialog with only a positive button hides it.
                if (iosDialog.vTvNegative.getVisibility() == View.GONE || iosDialog.vTvPositive.getVisibility() == View.GONE) {
                    iosDialog.bottomDivider.setVisibility(View.GONE);
                } else {
                    iosDialog.bottomDivider.setVisibility(View.VISIBLE);
                }
            } catch (NullPointerException e) {
                // If a view is missing from the layout, only the divider update is skipped.
                e.printStackTrace();
            }

            return iosDialog;
        }
    }
}
