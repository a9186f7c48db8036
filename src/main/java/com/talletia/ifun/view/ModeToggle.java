/*
 * Two-option toggle for a push mode, backed by the stored "push_mode" preference: 0 for the left
 * option, 1 for the right. On creation the stored value decides which option is highlighted. Each
 * click notifies the listener, swaps the two text colors, sets the layout's selected state and
 * writes the new value. The preference therefore holds both the initial state and the value that
 * getCurMode returns.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.util.PreferenceStore;

/**
 * 推送模式设置
 */

public class ModeToggle extends LinearLayout {

    private TextView vTvPreview;
    private TextView vTvClickPush;

    /**
     * Optional; clicks still recolor the options and write the preference when it is null.
     */
    private OnModeCheckListener mOnModeCheckListener;

    public ModeToggle(Context context) {
        this(context, null);
    }

    public ModeToggle(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ModeToggle(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_mode_toogle, this, true);
        vTvPreview = (TextView) findViewById(R.id.layout_mode_toogle_left);
        vTvClickPush = (TextView) findViewById(R.id.layout_mode_toogle_right);

        vTvPreview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnModeCheckListener != null) {
                    // The listener runs before the colors and the preference change, so a listener
                    // that calls getCurMode still sees the previous mode.
                    mOnModeCheckListener.onModeChecked(0);
                }
                vTvPreview.setTextColor(ContextCompat.getColor(getContext(), R.color._ffffff));
                vTvClickPush.setTextColor(ContextCompat.getColor(getContext(), R.color.app_theme_color));
                // setSelected acts on the whole LinearLayout, not on the clicked text view; true
                // goes with mode 0 and false with mode 1 throughout this class.
                setSelected(true);
                PreferenceStore.getInstance().putValue("push_mode", 0);
            }
        });

        vTvClickPush.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnModeCheckListener != null) {
                    mOnModeCheckListener.onModeChecked(1);
                }
                vTvPreview.setTextColor(ContextCompat.getColor(getContext(), R.color.app_theme_color));
                vTvClickPush.setTextColor(ContextCompat.getColor(getContext(), R.color._ffffff));
                setSelected(false);
                PreferenceStore.getInstance().putValue("push_mode", 1);
            }
        });

        setDefModel();
    }

    private void setDefModel(){
        // Any stored value other than 0 is shown as mode 1. The cast needs the stored value to be
        // an Integer.
        int model = (Integer) PreferenceStore.getInstance().getValue("push_mode", 0);
        if (model == 0){
            vTvPreview.setTextColor(ContextCompat.getColor(getContext(), R.color._ffffff));
            vTvClickPush.setTextColor(ContextCompat.getColor(getContext(), R.color.app_theme_color));
            setSelected(true);
        }else {
            vTvPreview.setTextColor(ContextCompat.getColor(getContext(), R.color.app_theme_color));
            vTvClickPush.setTextColor(ContextCompat.getColor(getContext(), R.color._ffffff));
            setSelected(false);
        }
    }

    /**
     * 获取当前推送模式
     */
    public int getCurMode(){
       // Reads the preference on every call instead of a field, so it also reflects values written
       // by other instances; 0 is passed as the default.
       return (Integer) PreferenceStore.getInstance().getValue("push_mode", 0);
    }

    public void setOnModeCheckListener(OnModeCheckListener onModeCheckListener) {
        mOnModeCheckListener = onModeCheckListener;
    }

    /**
     * Receives 0 or 1 for the option tapped, even when that option was already the current mode.
     */
    public interface OnModeCheckListener {
        void onModeChecked(int mode);
    }

}
