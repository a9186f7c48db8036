/*
 * Shows a non-cancelable prompt with a caller-chosen message that can open the app's system
 * settings. showDialog stores the string resource and shows the dialog. On the first show,
 * onCreate builds the views and applies the stored text, and later calls update the text directly.
 * Both buttons end by dismissing the dialog.
 */
package com.talletia.ifun.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.ifun.base.utils.CommonUtils;

public class PermissionDenyDialog extends Dialog {
    private Context mContext;
    private TextView permission_desc;
    private int resId;



    public PermissionDenyDialog(Context context) {
        super(context,R.style.new_dialog);
        mContext = context;
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }


    /**
     * permission_desc is null until onCreate has run, so on the first call the text is applied
     * later by init() instead of here.
     */
    public void showDialog(int resId){
        this.resId = resId;
        if(null != permission_desc){
            permission_desc.setText(this.resId);
        }
        this.show();
    }


    /**
     * Runs once from onCreate. confirm and cancel are looked up through the dialog after
     * setContentView, so they come from the same inflated layout.
     */
    private void init(){
        View view = LayoutInflater.from(mContext).inflate(R.layout.allow_permission_dialog,null);
        setContentView(view);

        permission_desc = (TextView)view.findViewById(R.id.permission_desc);
        permission_desc.setText(resId);
        final RelativeLayout confirm = (RelativeLayout) findViewById(R.id.confirm);
        final RelativeLayout cancel = (RelativeLayout) findViewById(R.id.cancel);

        confirm.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Opens the system settings screen before dismissing, so the user can change the
                // permission there.
                CommonUtils.openAppSettings(mContext);
                dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });

    }
}
