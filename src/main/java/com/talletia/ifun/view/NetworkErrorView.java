/*
 * Error placeholder with a hint image, a hint text and a reload button, inflated from a layout
 * into this RelativeLayout. The caller can replace the text and image, and a tap on the reload
 * button calls the registered listener's onReload; without a listener the tap does nothing.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.ifun.R;

public class NetworkErrorView extends RelativeLayout implements View.OnClickListener {
    private OnNetworkReloadListener mOnNetworkReloadListener;

    private TextView vTvNetworkHint;
    private ImageView vIvNetworkHint;

    public NetworkErrorView(Context context) {
        this(context, null);
    }

    public NetworkErrorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.network_error, this, true);
        // Only the reload button gets this view as its click listener, so onClick handles that one
        // id.
        findViewById(R.id.network_error_btn_loading).setOnClickListener(this);
        vTvNetworkHint = (TextView) findViewById(R.id.network_error_btn_tv_hint);
        vIvNetworkHint = (ImageView) findViewById(R.id.network_error_btn_iv_hint);
    }

    /**
     * Works from construction on, because init has already looked up the hint views.
     */
    public void setTextHint(String textHint) {
        vTvNetworkHint.setText(textHint);
    }

    public void setImageHint(int resource) {
        vIvNetworkHint.setImageResource(resource);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.network_error_btn_loading:
                if (mOnNetworkReloadListener != null) {
                    mOnNetworkReloadListener.onReload();
                }
                break;
        }
    }

    /**
     * Replaces any earlier listener; passing null makes reload taps do nothing.
     */
    public void setOnNetworkLoadListener(OnNetworkReloadListener onNetworkLoadListener) {
        this.mOnNetworkReloadListener = onNetworkLoadListener;
    }

    public interface OnNetworkReloadListener {
        void onReload();
    }
}
