/*
 * Modal prompt with two buttons: one closes it, and the other opens BindPhoneNumActivity and then
 * closes it. The constructor sets the layout, wires both buttons to this dialog's onClick and
 * sizes the window before it is shown.
 */
package com.talletia.ifun.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.talletia.ifun.R;
import com.talletia.ifun.activity.BindPhoneNumActivity;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.CommonUtils;

public class HintBindPhoneDialog extends Dialog implements View.OnClickListener {

    private Button vJump;
    private Button vBind;

    public HintBindPhoneDialog(@NonNull Context context) {
        super(context, R.style.common_dialog);
        setContentView(R.layout.dialog_hint_bindphone);
        initView();
        // initView must come first, so the buttons exist when their listeners are attached.
        initEvent();
        // A touch outside does not close the prompt. Only the buttons or the back key do.
        setCanceledOnTouchOutside(false);
        try {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            // The window width is the screen width minus 15 dp on each side. On a 1080 px screen
            // where 15 dp is 45 px, that gives 1080 - 90 = 990 px.
            layoutParams.width = CommonUtils.getScreenWidth(App.getApplication()) - (CommonUtils.dpToPx(getContext(), 15.0F) * 2);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            getWindow().setAttributes(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        vJump = (Button) findViewById(R.id.dialog_hint_bindphone_jump);
        vBind = (Button) findViewById(R.id.dialog_hint_bindphone_bind);
    }

    private void initEvent() {
        vJump.setOnClickListener(this);
        vBind.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_hint_bindphone_jump:
                dismiss();
                break;
            case R.id.dialog_hint_bindphone_bind:
                //绑定
                Intent intent = new Intent(getContext(), BindPhoneNumActivity.class);
                intent.putExtra("isInitPage", false);
                getContext().startActivity(intent);
                // The dialog is dismissed after the activity starts, so the prompt is gone when
                // the user comes back.
                dismiss();
                break;
        }
    }
}
