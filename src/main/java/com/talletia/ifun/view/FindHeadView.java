/*
 * Header bar that inflates a title and an edit icon into itself. It takes the starting title from
 * the first attribute of its FindHeadView styleable, and callers can change the title or handle
 * clicks on the icon.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.ifun.R;

/**
 * Description:头部自定义view
 */
public class FindHeadView extends RelativeLayout {

    private String mTitle;
    private TextView vTvTitle;
    private ImageView vIvEdit;

    public FindHeadView(Context context) {
        this(context, null);
    }

    public FindHeadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FindHeadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_find_head, this, true);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FindHeadView);
        // Index 0 is the first attribute declared in the FindHeadView styleable. If that attribute
        // is not set, the title is null.
        mTitle = array.getString(0);
        array.recycle();
        // initView runs after inflation and after mTitle is read, so the title view exists and
        // receives the XML title.
        initView();
    }

    private void initView() {
        vTvTitle = (TextView) findViewById(R.id.view_find_head_tv_title);
        vIvEdit = (ImageView) findViewById(R.id.view_find_head_iv_edit);
        vTvTitle.setText(mTitle);
    }

    public void setEditOnClickListener(View.OnClickListener listener) {
        vIvEdit.setOnClickListener(listener);
    }

    public void setTitle(String title) {
        vTvTitle.setText(title);
    }
}
