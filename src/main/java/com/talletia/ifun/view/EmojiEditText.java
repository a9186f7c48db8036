/*
 * EditText that replaces emoticon tags, whether typed or pasted, with emoticons sized to its text
 * size. A TextWatcher is added while the view is attached to a window and removed on detach.
 * beforeString holds the last converted text, so the watcher's own setText call does not convert a
 * second time. setEmojiText converts text that is set from code.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.talletia.ifun.base.utils.Logger2;
import com.talletia.util.SimpleTextWatcher;
import com.talletia.util.StringUtils;

/**
 * 能自动插入表情的 EditText
 */
public class EmojiEditText extends EditText {

    private static final String TAG = "EmojiEditText";

    public EmojiEditText(Context context) {
        super(context);
    }

    public EmojiEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiEditText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The last text produced by conversion; it is cleared on detach so that a reattached view
     * starts fresh.
     */
    private String beforeString = null;

    private TextWatcher textWatcher;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger2.debug(TAG, "onAttachedToWindow");

        // Built lazily. onDetachedFromWindow sets it to null, so each attach that follows a detach
        // creates and registers a new watcher.
        if (null == textWatcher) {
            textWatcher = new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    Logger2.debug(TAG, "afterTextChanged");
                    String str = s.toString();
                    // Text without tags is left as it is, and beforeString keeps its old value.
                    if (StringUtils.containsEmoticonTag(str)) {
                        if (TextUtils.isEmpty(str)) {
                            beforeString = null;
                            return;
                        }

                        // The setText below re-enters afterTextChanged. Because beforeString is
                        // set to the converted text first, that nested pass finds an equal string
                        // at this check and stops instead of converting again.
                        if (beforeString == null || !beforeString.equals(str)) {
                            CharSequence charSequence = StringUtils.insertEmoticons(getContext(), s, getTextSize());
                            if (charSequence != null) {
                                beforeString = charSequence.toString();
                                // The caret position is read before setText moves it and is
                                // restored afterwards, so typing carries on from the same place.
                                int beforeLength = getSelectionStart();
                                setText(charSequence);
                                setSelection(beforeLength);
                            }
                        }
                    }
                }
            };
        }

        addTextChangedListener(textWatcher);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger2.debug(TAG, "onDetachedFromWindow");
        beforeString = null;
        if (textWatcher != null) {
            removeTextChangedListener(textWatcher);
            textWatcher = null;
        }
    }

    /**
     * 设置 包含字符表情串的 文本
     *
     * @param text CharSequence
     */
    public void setEmojiText(CharSequence text) {
        // If insertEmoticons returns null, the current text stays as it was.
        CharSequence charSequence = StringUtils.insertEmoticons(getContext(), text, getTextSize());
        if (charSequence != null) {
            setText(charSequence);
        }
    }
}
