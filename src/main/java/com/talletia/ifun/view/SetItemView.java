/*
 * Builds a settings row by inflating a left icon, a text and a right icon into this
 * RelativeLayout, then applying values read from XML attributes. The constructor reads every
 * attribute into fields first, and initView applies them once; nothing updates the children
 * afterwards.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.ifun.R;

/**
 * 设置项View：左侧图标、文字和右侧图标
 **/


public class SetItemView extends RelativeLayout {

    private ImageView vIvLeftIcon;
    private TextView vTvContent;
    private ImageView vIvRightIcon;

    private Drawable mLeftIconDrable;
    private int mleftIconWidth;
    private int mLeftIconHeight;
    private int mLeftIconVisibility;

    private String mText;
    private int mTextColor;
    private float mTextSize;

    private int mRightIconVisibility;

    public SetItemView(Context context) {
        this(context, null);
    }

    public SetItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SetItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SetItemView);
        // Styleable indices: 0 icon width, 1 icon height, 2 icon drawable, 3 icon visibility, 4
        // text, 5 text color, 6 text size, 7 right icon visibility. Missing sizes default to 0
        // pixels.
        mleftIconWidth = typedArray.getDimensionPixelSize(0,0);
        mLeftIconHeight = typedArray.getDimensionPixelSize(1,0);
        // Stored as a raw int and passed straight to setVisibility, so the attribute values must
        // equal View.VISIBLE, INVISIBLE or GONE.
        mLeftIconVisibility = typedArray.getInt(3, View.VISIBLE);
        mLeftIconDrable = typedArray.getDrawable(2);
        mText = typedArray.getString(4);
        mTextColor = typedArray.getColor(5, Color.BLACK);
        // The default 17 is taken as pixels, not sp, and initView applies it with COMPLEX_UNIT_PX.
        mTextSize = typedArray.getDimensionPixelSize(6, 17);
        mRightIconVisibility = typedArray.getInt(7, VISIBLE);
        typedArray.recycle();

        initView(context);
    }

    private void initView(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate returns this view, so the lookups below all search the
        // same hierarchy.
        View setItemView = inflater.inflate(R.layout.view_set_item, this, true);
        vIvLeftIcon = (ImageView) setItemView.findViewById(R.id.view_set_item_iv_left_icon);
        vTvContent = (TextView) this.findViewById(R.id.view_set_item_tv_content);
        vIvRightIcon = (ImageView) this.findViewById(R.id.view_set_item_iv_right_icon);
        vIvLeftIcon.setVisibility(mLeftIconVisibility);
        ViewGroup.LayoutParams layoutParams = vIvLeftIcon.getLayoutParams();
        if(layoutParams != null){
            // Overwritten even when the size attributes are absent, so without them the left icon
            // is sized 0 by 0.
            layoutParams.width = mleftIconWidth;
            layoutParams.height = mLeftIconHeight;
            vIvLeftIcon.setLayoutParams(layoutParams);
        }
        if(mLeftIconDrable != null) {
            vIvLeftIcon.setImageDrawable(mLeftIconDrable);
        }
        // A null or empty text attribute shows as an empty string.
        vTvContent.setText(TextUtils.isEmpty(mText)?"":mText);
        vTvContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        vTvContent.setTextColor(mTextColor);
        vIvRightIcon.setVisibility(mRightIconVisibility);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
