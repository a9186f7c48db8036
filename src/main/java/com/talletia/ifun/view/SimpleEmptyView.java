/*
 * Shows a centered image above a text hint by inflating a fixed layout into a vertical
 * LinearLayout. Every constructor runs init, and the setters change the inflated children only
 * when given usable input.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talletia.ifun.R;

/**
 * 简单的空界面：图片加文字提示，只能竖直排列
 **/

public class SimpleEmptyView extends LinearLayout {

    private TextView vTvContent;
    private ImageView vImageView;

    public SimpleEmptyView(Context context) {
        super(context);
        init(context);
    }

    public SimpleEmptyView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SimpleEmptyView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void setOrientation(int orientation) {
        // Any orientation other than VERTICAL throws, so the view cannot be switched to horizontal
        // after creation.
        if (orientation != VERTICAL) {
            throw new IllegalArgumentException("orientation only can be LinearLayout.VERTICAL");
        }
        super.setOrientation(orientation);
    }

    private void init(Context context) {
        // Set before inflation so the children are laid out vertically and centered horizontally.
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Children are attached directly to this layout, so the lookups below find them in it.
        LayoutInflater.from(context).inflate(R.layout.common_empty_layout, this, true);
        vTvContent = (TextView) findViewById(R.id.common_empty_layout_text);
        vImageView = (ImageView) findViewById(R.id.common_empty_layout_image);
    }

    /***
     * 提供给外部设定图片的接口
     * 
     * @param id 图片资源id，大于0时生效
     */
    public void setEmptyImage(int id) {
        // An id of 0 or below is ignored, so this method cannot clear the image.
        if (vImageView != null && id > 0) {
            vImageView.setImageResource(id);
        }
    }

    /***
     * 提供给外部设定文字提示的接口
     * 
     * @param text 提示文字，为null时不设置
     */
    public void setEmptyText(String text) {
        if (vTvContent != null && text != null) {
            vTvContent.setText(text);
        }
    }

    /**
     * Each part follows its own rule; for example, setEmpty(0, "none") changes only the text.
     */
    public void setEmpty(int id, String text) {
        setEmptyImage(id);
        setEmptyText(text);
    }
}
