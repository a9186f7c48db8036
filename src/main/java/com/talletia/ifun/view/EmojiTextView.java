/*
 * TextView whose setEmojiText turns emoticon tags in the given text into emoticons scaled to the
 * view's current text size, then shows the result.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talletia.util.StringUtils;

/**
 * 带表情解析功能的 TextView
 */
public class EmojiTextView extends TextView {

    public EmojiTextView(Context context) {
        super(context);
    }

    public EmojiTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 设置 包含字符表情串的 文本
     *
     * @param text CharSequence
     */
    public void setEmojiText(CharSequence text) {
        // If insertEmoticons returns null, setText is skipped and the text already shown stays in
        // place.
        CharSequence charSequence = StringUtils.insertEmoticons(getContext(), text, getTextSize());
        if (charSequence != null) {
            setText(charSequence);
        }
    }
}
