/*
 * A dialog, styled by the theme passed to its constructor, whose content is R.layout.scaning,
 * inflated with the stored context in onCreate.
 */
package com.talletia.ifun.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.talletia.ifun.R;

public class ScaningDialog extends Dialog{

    private Context mContext;


    public ScaningDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置dialog内容布局
        init();

    }

    private void init() {
        // Inflated with no parent, so the root's layout_ attributes are not resolved against a
        // container.
        View view = LayoutInflater.from(mContext).inflate(R.layout.scaning, null);
        setContentView(view);
    }


}
