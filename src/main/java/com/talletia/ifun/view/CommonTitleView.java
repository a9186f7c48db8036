/*
 * A reusable title bar that inflates a fixed layout of left, center and right text views plus a
 * bottom divider into itself. Styled attributes are read once in the constructor into fields, and
 * initView then applies them to the inflated children. After construction, the public setters
 * change the title, right text, visibilities and click listeners directly on those children.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.ifun.R;

public class CommonTitleView extends RelativeLayout{

    private TextView mLeftTv;
    private TextView mCenterTv;
    private TextView mRightTv;
    private View mDividerLine;

    private String mCenterText;
    private int mCenterColor;
    private String mRightText;
    private int mRightColor;
    /**
     * Defaults here are overwritten by the constructor, which passes the same defaults to the
     * typed array when an attribute is absent: true for the left view, false for the divider.
     */
    private boolean mShowLeft = true;
    private String mleftText;
    private int mLeftColor;
    private Drawable mLeftDrawble;
    private boolean mShowDivider = false;

    public CommonTitleView(Context context) {
        this(context, null);
    }

    public CommonTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read by position in the commonTitle styleable array, so each index must
        // match the order in which that styleable declares its attributes; colors fall back to
        // black when unset.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.commonTitle, defStyle, 0);

        mCenterText = typedArray.getString(0);
        mCenterColor = typedArray.getColor(1, Color.BLACK);
        mRightText = typedArray.getString(2);
        mRightColor = typedArray.getColor(3, Color.BLACK);
        mShowLeft = typedArray.getBoolean(4, true);
        mleftText = typedArray.getString(5);
        mLeftColor = typedArray.getColor(7, Color.BLACK);
        mLeftDrawble = typedArray.getDrawable(6);
        mShowDivider = typedArray.getBoolean(8, false);

        // All values are copied into fields before the typed array is recycled, and initView runs
        // only afterwards, so nothing reads the array once it is released.
        typedArray.recycle();

        initView(context);
    }

    private void initView(Context context) {
        // Attaching to this layout makes the inflated views children of the title view, which is
        // why findViewById on this view finds them right after.
        LayoutInflater.from(context).inflate(R.layout.common_title, this, true);
        mLeftTv = (TextView) findViewById(R.id.common_title_left_tv);
        mCenterTv = (TextView) findViewById(R.id.common_title_center_tv);
        mRightTv = (TextView) findViewById(R.id.common_title_right_tv);
        mDividerLine = findViewById(R.id.common_title_bottom_divider);
        mDividerLine.setVisibility(mShowDivider ? VISIBLE : GONE);
        // Null or empty text is shown as an empty string, so a missing attribute clears whatever
        // text the layout itself defined.
        mCenterTv.setText(TextUtils.isEmpty(mCenterText) ? "" : mCenterText);
        mCenterTv.setTextColor(mCenterColor);
        mRightTv.setText(TextUtils.isEmpty(mRightText) ? "" : mRightText);
        mRightTv.setTextColor(mRightColor);
        mLeftTv.setVisibility(mShowLeft ? VISIBLE : GONE);
        mLeftTv.setText(TextUtils.isEmpty(mleftText) ? "" : mleftText);
        // The drawable goes on the start side of the left text at its own intrinsic size; without
        // the attribute, the left view keeps whatever drawable the layout gives it.
        if(mLeftDrawble != null)
        {
        	mLeftTv.setCompoundDrawablesWithIntrinsicBounds(mLeftDrawble, null, null, null);
        }
        
        mLeftTv.setTextColor(mLeftColor);
    }

    /**
     * Each setter checks its child for null, so a call is ignored if the layout lacks the matching
     * id.
     */
    public void setOnLeftClickListener(OnClickListener listener) {
        if(mLeftTv != null) {
            mLeftTv.setOnClickListener(listener);
        }
    }

    public void setOnCenterClickListener(OnClickListener listener) {
        if(mCenterTv != null) {
            mCenterTv.setOnClickListener(listener);
        }
    }

    public void setOnRightClickListener(OnClickListener listener) {
        if(mRightTv != null) {
            mRightTv.setOnClickListener(listener);
        }
    }

    /**
     * As in the constructor, null or empty input clears the center text rather than showing
     * nothing new.
     */
    public void setTitle(String text) {
        if(mCenterTv != null) {
            mCenterTv.setText(TextUtils.isEmpty(text) ? "" : text);
        }
    }

    public void setRightText(String text) {
        if(mRightTv != null) {
            mRightTv.setText(TextUtils.isEmpty(text) ? "" : text);
        }
    }

    public void setLeftVisibility(int visibility) {
        if(mLeftTv != null) {
            mLeftTv.setVisibility(visibility);
        }
    }

    public void setRightVisibility(int visibility) {
        if(mRightTv != null) {
            mRightTv.setVisibility(visibility);
        }
    }

}
