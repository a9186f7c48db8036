/*
 * A text view used as a tab indicator, with centred text at size 36 in a fixed colour and the
 * header selector as background when built from a title.
 */
package com.talletia.ifun.tv;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

import com.talletia.ifun.R;

public final class TitleView extends AppCompatTextView {

    public TitleView(final Context context) {
        super(context);
        setCommon();
    }

    public TitleView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attribute constructors do not call setCommon, so views inflated from XML keep their
     * attribute or default styling.
     */
    public TitleView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

    }

    public TitleView(final Context context, final CharSequence text) {
        this(context);
        setCommon();
        setText(text);
        setBackgroundDrawable(getResources().getDrawable(R.drawable.header_selector));

    }
    private void setCommon() {
        setTextColor(getResources().getColor(R.color._f5f5f6));
        setTextSize(36);
        setGravity(Gravity.CENTER);
    }
}
