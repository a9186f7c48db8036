/*
 * A centered dialog with an optional title, one edit field and up to two buttons, 80% of the
 * screen wide. It can only be built with Builder. Builder collects the title and the buttons'
 * texts and listeners, and create() applies them to a new dialog, hiding each part that was not
 * given. Button listeners are set directly, so a tap does not dismiss the dialog unless the
 * listener does. The typed text is read with getEditContent, and dismiss first asks for the soft
 * keyboard to be hidden.
 */
package com.talletia.ifun.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.CommonUtils;

public class CenterEditDialog extends Dialog{

    private TextView vTvTitle;
    private EditText vEtContent;
    private TextView vTvPositive;
    private TextView vTvNegative;
    private View bottomDivider;

    /**
     * The constructor is private, so dialogs are made only through Builder.create. It looks up the
     * views here so that create can configure them before returning.
     */
    private CenterEditDialog(@NonNull Context context) {
        super(context, R.style.common_dialog);
        View contentView = LayoutInflater.from(context).inflate(R.layout.center_edit_dialog, null);
        setContentView(contentView);

        vTvTitle = (TextView) contentView.findViewById(R.id.ios_dialog_title);
        vEtContent = (EditText) contentView.findViewById(R.id.ios_dialog_content_edit);
        vTvPositive = (TextView) contentView.findViewById(R.id.ios_dialog_positive_btn);
        vTvNegative = (TextView) contentView.findViewById(R.id.ios_dialog_negative_btn);
        bottomDivider = contentView.findViewById(R.id.ios_dialog_bottom_divider);

        setCanceledOnTouchOutside(false);

        // The width is 80% of the screen; for example, a 1080px-wide screen gives 864px. If sizing
        // fails, the error is printed and the default size is kept.
        try {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = (int) (0.8 * CommonUtils.getScreenWidth(context));
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(params);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setTitle(String title){
        if (vTvTitle != null) {
            vTvTitle.setText(title);
        }
    }

    public void setContent(String content){
        if (vEtContent != null) {
            vEtContent.setText(content);
        }
    }

    public void setContentHint(String hint){
        if (vEtContent != null) {
            // The text is cleared because a hint shows only while the field is empty.
            vEtContent.setText("");
            vEtContent.setHint(hint);
        }
    }

    public String getEditContent(){
        // Returns the current text; it is null only if the edit view was not found in the layout.
        return vEtContent != null ? vEtContent.getText().toString() : null;
    }

    @Override
    public void dismiss() {
        if(vTvTitle != null){
            // Asks CommonUtils to hide the soft keyboard, passing the title view, before the
            // dialog closes.
            CommonUtils.hideSoftInput(App.getAppContext(),vTvTitle);
        }
        super.dismiss();
    }

    /**
     * Each setter stores a value and returns this for chaining, and no view is touched until
     * create. Each call to create builds a new dialog from the stored values.
     */
    public static class Builder{
        private Context context;
        private String title;
        private String positiveText;
        private String negativeText;
        private View.OnClickListener positiveListener;
        private View.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(String title){
            this.title = title;
            return this;
        }

        public Builder positiveButton(String btnText,View.OnClickListener listener){
            this.positiveText = btnText;
            this.positiveListener = listener;
            return this;
        }

        public Builder positiveButton(View.OnClickListener listener){
            // The same as the two-argument form, with the text taken from R.string.commit; the
            // cancel variant below uses R.string.cancel.
            return positiveButton(context.getString(R.string.commit), listener);
        }

        public Builder negativeButton(String btnText,View.OnClickListener listener){
            this.negativeText = btnText;
            this.negativeListener = listener;
            return this;
        }

        public Builder negativeButton(View.OnClickListener listener){
            return negativeButton(context.getString(R.string.cancel), listener);
        }

        public CenterEditDialog create(){
            CenterEditDialog dialog = new CenterEditDialog(context);

            if(dialog.vTvTitle != null){
                // With no title set, the title view is hidden instead of being left empty.
                if(title == null){
                    dialog.vTvTitle.setVisibility(View.GONE);
                }else {
                    dialog.vTvTitle.setText(title);
                    dialog.vTvTitle.setVisibility(View.VISIBLE);
                }
            }

            if(dialog.vTvPositive != null){
                // Whether a button shows depends on its listener, not its text. A button with text
                // but no listener stays hidden.
                if(positiveListener == null){
                    dialog.vTvPositive.setVisibility(View.GONE);
                }else {
                    dialog.vTvPositive.setText(positiveText);
                    dialog.vTvPositive.setVisibility(View.VISIBLE);
                    dialog.vTvPositive.setOnClickListener(positiveListener);
                }
            }

            if(dialog.vTvNegative != null){
                if(negativeListener == null){
                    dialog.vTvNegative.setVisibility(View.GONE);
                }else {
                    dialog.vTvNegative.setText(negativeText);
                    dialog.vTvNegative.setVisibility(View.VISIBLE);
                    dialog.vTvNegative.setOnClickListener(negativeListener);
                }
                // The divider between the buttons shows only when both are visible. For example, a
                // dialog built with only positiveButton has its negative button hidden, so the
                // divider is hidden too.
                if (dialog.vTvNegative.getVisibility() == View.GONE
                        || dialog.vTvPositive.getVisibility() == View.GONE) {
                    dialog.bottomDivider.setVisibility(View.GONE);
                } else {
                    dialog.bottomDivider.setVisibility(View.VISIBLE);
                }
            }

            return dialog;
        }
    }

}
