/*
 * Phone-number input that keeps its text in a "3 4 4" digit grouping separated by spaces and shows
 * a clear icon on the right. Numeric input and a 13-character limit hold 11 digits plus two
 * separators. The view listens to its own text and focus changes. Typing re-spaces the text and
 * moves the cursor, and focus plus non-empty text controls the clear icon. getPhone returns the
 * digits without spaces.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.talletia.ifun.R;

/**
 * 手机号输入框
 */
public class PhoneEditText extends EditText implements TextWatcher, View.OnFocusChangeListener {

    private Drawable mClearDrawable; // 控制清除按钮的图片
    private static final char CONNECTOR = ' ';
    private View.OnFocusChangeListener onFocusChangeListener;
    private boolean hasFocus;

    public PhoneEditText(Context context) {
        this(context, null);
    }

    public PhoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhoneEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // 获取EditText的DrawableRight,假如没有设置我们就使用默认的图片
        mClearDrawable = getCompoundDrawables()[2];

        if (mClearDrawable == null) {
            mClearDrawable = getResources().getDrawable(R.drawable.weex_icon_del_input);
        }
        // Bounds must be set explicitly because setCompoundDrawables, used by setDrawableVisible,
        // draws the drawable at exactly these bounds.
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());

        // 默认设置隐藏图标
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
        setDrawableVisible(false);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[] {new InputFilter.LengthFilter(13)});
    }

    /**
     * Only a PhoneEditText reaches the platform listener. Any other listener, or null, is kept in
     * onFocusChangeListener and called from onFocusChange, so outside callers cannot replace this
     * view's own focus handling.
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        if (l == null || !(l instanceof PhoneEditText)) {
            onFocusChangeListener = l;
        } else {
            super.setOnFocusChangeListener(l);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Drawable drawable = getCompoundDrawables()[2];
            if (drawable != null) {
                // 这里的event.getX() 是相对EditText左上角的，而getWidth()是获取控件的宽度
                boolean touchable  = event.getX() > (getWidth() - getTotalPaddingRight() + getPaddingRight())
                        && (event.getX() < ((getWidth())));
                if (touchable) {
                    this.setText("");
                }
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (null != onFocusChangeListener) {
            onFocusChangeListener.onFocusChange(v, hasFocus);
        }
        this.hasFocus = hasFocus;
        if (hasFocus) {
            if (getText().length() > 0) {
                setDrawableVisible(true);
            } else {
                setDrawableVisible(false);
            }
        } else {
            setDrawableVisible(false);
        }
    }

    /**
     * 得到输入框的内容
     * @return 输入的文本
     */
    public String getPhone() {
        // For example, "138 1234 5678" returns "13812345678".
        return getText().toString().replaceAll(String.valueOf(CONNECTOR), "");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (hasFocus) {
            setDrawableVisible(s.length() > 0);
        }

        if (s == null || s.length() == 0) {
            return;
        }
        // Rebuilds the text, keeping spaces only at indexes 3 and 8 and adding a space whenever
        // the result reaches length 4 or 9. For example, typing "1381" becomes "138 1".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i != 3 && i != 8 && s.charAt(i) == ' ') {
                continue;
            } else {
                sb.append(s.charAt(i));
                if ((sb.length() == 4 || sb.length() == 9)
                        && sb.charAt(sb.length() - 1) != ' ') {
                    sb.insert(sb.length() - 1, ' ');
                }
            }
        }
        // setText below calls this method again. That second pass finds the text already formatted
        // and stops here.
        if (!sb.toString().equals(s.toString())) {
            // Cursor position. When a space lands at the edited index, it moves one further on
            // insert and one back on delete. Typing the fourth digit gives start 3, sb.charAt(3)
            // is a space, and the index becomes 5, right after "138 1".
            int index = start + 1;

            if (sb.charAt(start) == ' ') {
                // 添加字符
                if (before == 0) {
                    index++;
                } else { // 删除字符
                    index--;
                }
            } else {
                if (before == 1) {
                    index--;
                }
            }

            setText(sb.toString());

            try {
                // When several characters arrive at once, as with a paste, the cursor goes to the
                // end instead.
                if ((count) > 1) {
                    setSelection(sb.length());
                } else {
                    setSelection(index);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    // 设置删除图片
    protected void setDrawableVisible(boolean visible) {
        // The clear icon is shown only when asked for and the view is enabled. The other three
        // compound drawables are kept.
        Drawable right = visible && isEnabled() ? mClearDrawable : null;
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }
}
