/*
 * Builds a bottom comment input dialog with an emoji panel, in one of two forms chosen by whether
 * the keyboard height is known. createDialog reads the height from a static cache or
 * PreferenceStore under "softInputHeight". If no height is stored it returns InputResizeDialog,
 * which measures the keyboard from the shrink of its window and saves that height; otherwise it
 * returns InputAdjustNothingDialog, which sizes the emoji panel from the stored height. Both
 * extend BaseInputDialog, which inflates input_dialog, wires the edit text, send button and emoji
 * insert and delete, and then calls initDiff for each variant's own setup.
 */
package com.talletia.ifun.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import com.talletia.ifun.R;
import com.talletia.ifun.adapter.EmojiPagerAdapter;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.util.PreferenceStore;

/**
 * 评论输入框
 * 这里有两种实现方案：一种是resize，一种是adjustnothing
 */
public class InputDialog {

    /**
     * Read once when the class loads; createDialog reads it again while it is not positive, so a
     * height saved later by InputResizeDialog reaches later dialogs.
     */
    private static int cachedSoftInputHeight = (int) PreferenceStore.getInstance().getValue("softInputHeight", 0);

    /**
     * 控制弹框的显示和隐藏
     */
    public static interface DialogController {

        /**
         * 表情图标的点击事件
         */
        void setOnEmojiIconClickListener(View.OnClickListener listener);

        /**
         * 发送按钮的点击事件
         */
        void setOnSendClickListener(View.OnClickListener listener);

        void showDialog();

        void showDialog(String hint);

        void showDialogWithText(String editText);

        void disDialog();

        Dialog getDialog();

        /**
         * 获取输入的内容
         */
        String getInputContent();

        void setOnDialogDismissListener(DialogInterface.OnDismissListener listener);
    }

    public static DialogController createDialog(Context context) {
        return createDialog(context, false);
    }

    /**
     * isDimWindow selects the dimmed theme of either variant. For example, a first call with
     * nothing stored returns InputResizeDialog; once it has saved 800 px, the next call returns
     * InputAdjustNothingDialog built with 800.
     */
    public static DialogController createDialog(Context context, boolean isDimWindow) {
        if (cachedSoftInputHeight <= 0) {
            cachedSoftInputHeight = (int) PreferenceStore.getInstance().getValue("softInputHeight", 0);
        }
        if (cachedSoftInputHeight <= 0) {
            return new InputResizeDialog(context, isDimWindow);
        } else {
            return new InputAdjustNothingDialog(context, cachedSoftInputHeight, isDimWindow);
        }
    }

    /**
     * Views exist only after onCreate, so the show and setter methods check them for null and
     * store text, hint and the send listener for initView to apply when the dialog is first
     * created.
     */
    private static abstract class BaseInputDialog extends Dialog implements EmojiPagerAdapter.OnEmojiClickListener, DialogController {

        protected View inputLayout;
        protected EditText vEditText;
        protected EmojiView emojiView;
        protected ImageView vIvEmoji;
        protected ImageView vIvSend;
        protected View.OnClickListener onSendClickListener;
        protected View rootView;
        /**
         * Room kept for one emoji: emoji clicks are ignored once the cursor reaches 994, which is
         * 1000 minus 6.
         */
        private final int EMOJI_LENGTH = 6;
        private final int MAX_INPUT_COUNT = 1000;//最大输入限制
        private String editText;
        private String editHint;


        private BaseInputDialog(@NonNull Context context, int themeResId) {
            super(context, themeResId);
        }

        protected abstract void initDiff();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.input_dialog);
            initView();
        }

        /**
         * Back is handled on key up so that the keyboard is hidden as well as the dialog
         * dismissed; other keys get the default handling.
         */
        @Override
        public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
            boolean handled = true;
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    disDialog();
                    break;
                default:
                    handled = super.onKeyUp(keyCode, event);
                    break;
            }
            return handled;
        }

        /**
         * Runs once from onCreate and applies values stored before that. initDiff runs last
         * because the subclasses use emojiView, vIvEmoji and rootView, which are set here.
         */
        private void initView() {
            rootView = findViewById(R.id.input_dialog_rootview);
            //透明的父布局
            View rootView = findViewById(R.id.input_dialog_input_above_layout);
            // Tapping the transparent area above the input closes the dialog and hides the
            // keyboard.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    disDialog();
                }
            });
            //含有输入框的布局
            inputLayout = findViewById(R.id.input_dialog_input_layout);
            //输入框
            vEditText = (EditText) findViewById(R.id.bottom_comment_layout_edittext);
            //表情集
            emojiView = (EmojiView) findViewById(R.id.input_dialog_emoji_view);
            //开启表情view的点击效果
            vIvEmoji = (ImageView) findViewById(R.id.bottom_comment_layout_emoji_image);
            //发送按钮
            vIvSend = (ImageView) findViewById(R.id.bottom_comment_layout_send_image);
            if (onSendClickListener != null) {
                vIvSend.setOnClickListener(onSendClickListener);
            }

            // An EmojiEditText receives the pending text through setEmojiText; a plain EditText
            // receives it as is.
            if (vEditText instanceof EmojiEditText) {
                ((EmojiEditText) vEditText).setEmojiText(editText);
            } else {
                vEditText.setText(editText);
            }
            // Puts the cursor at the end of the pending text.
            vEditText.setSelection(vEditText.length());
            vEditText.setHint(editHint);
            emojiView.setOnEmojiClickListener(this);
            emojiView.setEmojiDelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes backwards from the cursor, and nothing happens at position 0. If the
                    // text before the cursor ends with ']' and has a '[', everything from the last
                    // '[' to the cursor is removed. For example, "ab[xy]" with the cursor at 6 becomes "ab".
                    // Otherwise only the one character before the cursor is removed.
                    int selectionStart = vEditText.getSelectionStart();
                    if (selectionStart > 0) {
                        String temp = vEditText.getText().toString();
                        if (!TextUtils.isEmpty(temp)) {
                            temp = temp.substring(0, selectionStart);
                            int start = temp.lastIndexOf("[");
                            if (start != -1 && temp.endsWith("]")) {
                                vEditText.getEditableText().delete(start, selectionStart);
                            } else {
                                vEditText.getEditableText().delete(temp.length() - 1, selectionStart);
                            }
                        }
                    }
                }
            });

            initDiff();

        }

        @Override
        public void onEmojiClick(AdapterView<?> parent, int pagePosition, int position) {
            int curPosition = vEditText.getSelectionStart();
            // A negative selection start, meaning no cursor, or a cursor at 994 or beyond ignores
            // the click. Only the cursor position is checked, not the total length.
            if (curPosition < 0 || (curPosition >= MAX_INPUT_COUNT - EMOJI_LENGTH))
                return;
            //生成EmojiSpannable
            SpannableStringBuilder spanEmoji = emojiView.getEmojiSpannable(pagePosition, position);
            vEditText.getText().insert(curPosition, spanEmoji);
        }

        /**
         * Clears previously typed text but keeps the last hint.
         */
        @Override
        public void showDialog() {
            if (vEditText != null) {
                vEditText.setText(null);
            }
            show();
        }

        /**
         * The hint is stored so that initView applies it if the dialog has not been created yet.
         */
        @Override
        public void showDialog(String hint) {
            editHint = hint;
            if (vEditText != null) {
                vEditText.setText(null);
                vEditText.setHint(hint);
            }
            show();
        }

        /**
         * Also stored in editText so that the first onCreate shows it; the cursor goes to its end,
         * or to 0 for null.
         */
        @Override
        public void showDialogWithText(String editText) {
            this.editText = editText;
            if (vEditText != null) {
                if (vEditText instanceof EmojiEditText) {
                    ((EmojiEditText) vEditText).setEmojiText(editText);
                    vEditText.setSelection(editText == null ? 0 : editText.length());
                } else {
                    vEditText.setText(editText);
                    vEditText.setSelection(editText == null ? 0 : editText.length());
                }
            }
            show();
        }

        /**
         * Hides the keyboard through the application context before dismissing, so it does not
         * stay open after the window goes.
         */
        @Override
        public void disDialog() {
            CommonUtils.hideSoftInput(App.getApplication(), vEditText);
            dismiss();
        }

        @Override
        public Dialog getDialog() {
            return this;
        }

        @Override
        public void setOnSendClickListener(View.OnClickListener listener) {
            onSendClickListener = listener;
            if (vIvSend != null) {
                vIvSend.setOnClickListener(onSendClickListener);
            }
        }

        @Override
        public String getInputContent() {
            // Returns null before the dialog has first been created.
            return vEditText != null ? vEditText.getText().toString() : null;
        }

        @Override
        public void setOnDialogDismissListener(@Nullable DialogInterface.OnDismissListener listener) {
            super.setOnDismissListener(listener);
        }
    }

    /**
     * 适用方案一参数调整的方式
     */
    public static class InputResizeDialog extends BaseInputDialog implements DialogController {
        private static final String TAG = "InputResizeDialog";
        /**
         * inputHeight is the keyboard height, found as rootViewHeight minus the window height
         * after the keyboard resizes it; rootViewHeight is the full decor height recorded on
         * window focus.
         */
        private int inputHeight = 0;
        private int rootViewHeight = 0;
        private View.OnClickListener onEmojiClickListener;
        private View.OnLayoutChangeListener onLayoutChangeListener;

        private InputResizeDialog(@NonNull Context context, boolean isDimWindow) {
            super(context, isDimWindow ? R.style.input_dialog_adjustResize_dim : R.style.input_dialog_adjustResize);
        }

        /**
         * Recorded only while rootViewHeight is still 0, so the first non-zero decor height is
         * kept and later focus changes do not overwrite it.
         */
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            if (rootViewHeight == 0 && getWindow() != null) {
                rootViewHeight = getWindow().getDecorView().getHeight();
            }
            Log.i(TAG, "onWindowFocusChanged,rootViewHeight=" + rootViewHeight);
        }

        @Override
        protected void initDiff() {
            if (onEmojiClickListener != null) {
                vIvEmoji.setOnClickListener(onEmojiClickListener);
            }
            // Example: a decor height of 1920 at focus and 1120 after the keyboard opens gives
            // 800, so the emoji panel gets 800 px, 800 is saved as softInputHeight, and the
            // listener removes itself so it measures only once. While rootViewHeight is 0 the
            // difference is negative and nothing happens.
            onLayoutChangeListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int newHeight = getWindow().getDecorView().getHeight();
                    inputHeight = rootViewHeight - newHeight;
                    Log.i(TAG, "onLayoutChange,rootViewHeight=" + rootViewHeight);
                    Log.i(TAG, "onLayoutChange,height=" + newHeight);
                    Log.i(TAG, "onLayoutChange,inputHeight=" + inputHeight);
                    if (inputHeight > 0) {
                        ViewGroup.LayoutParams layoutParams = emojiView.getLayoutParams();
                        layoutParams.height = inputHeight;
                        emojiView.setLayoutParams(layoutParams);
                        PreferenceStore.getInstance().putValue("softInputHeight", inputHeight);
                        rootView.removeOnLayoutChangeListener(onLayoutChangeListener);
                    }
                }
            };
            rootView.addOnLayoutChangeListener(onLayoutChangeListener);
        }


        /**
         * Full-screen window anchored at the bottom, with the emoji panel hidden, so that the
         * keyboard's resize shows up as a smaller decor height.
         */
        @Override
        public void show() {
            super.show();
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                if (emojiView != null) {
                    emojiView.setVisibility(View.GONE);
                }
                window.getDecorView().setPadding(0, 0, 0, 0);
                window.setAttributes(params);
            }

            // vEditText is set here because super.show runs onCreate the first time it is called.
            vEditText.requestFocus();
        }

        /**
         * Stored so that initDiff applies it when the view is created later.
         */
        @Override
        public void setOnEmojiIconClickListener(View.OnClickListener listener) {
            onEmojiClickListener = listener;
            if (vIvEmoji != null) {
                vIvEmoji.setOnClickListener(onEmojiClickListener);
            }
        }

    }

    /**
     * 适用方案二参数调整的方式
     */
    public static class InputAdjustNothingDialog extends BaseInputDialog {

        /**
         * Replaced by the constructor argument right after this initializer runs.
         */
        private int softInputHeight = (int) PreferenceStore.getInstance().getValue("softInputHeight", 0);
        private boolean isShowInput = true;

        public InputAdjustNothingDialog(@NonNull Context context, int softInputHeight, boolean isDimWindow) {
            super(context, isDimWindow ? R.style.input_dialog_adjustNothing_dim : R.style.input_dialog_adjustNothing);
            this.softInputHeight = softInputHeight;
        }

        /**
         * The emoji panel is always visible and as tall as the keyboard plus the status bar; for
         * example, an 800 px keyboard and a 60 px status bar give 860. The emoji icon switches the
         * keyboard between shown and hidden.
         */
        @Override
        protected void initDiff() {
            ViewGroup.LayoutParams layoutParams = emojiView.getLayoutParams();
            layoutParams.height = softInputHeight + CommonUtils.getStatusBarHeight(getContext());
            emojiView.setLayoutParams(layoutParams);
            emojiView.setVisibility(View.VISIBLE);
            vIvEmoji.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isShowInput is reset to true by show, so the first click after each show
                    // hides the keyboard.
                    isShowInput = !isShowInput;
                    if (isShowInput) {
                        CommonUtils.showSoftInput(App.getApplication(), vEditText);
                    } else {
                        CommonUtils.hideSoftInput(App.getApplication(), vEditText);
                    }
                }
            });
        }

        @Override
        public void show() {
            super.show();
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                // The window height is the screen height in pixels rather than MATCH_PARENT.
                params.height = CommonUtils.getScreenHeight(getContext());
                window.getDecorView().setPadding(0, 0, 0, 0);
                window.setAttributes(params);
            }

            vEditText.requestFocus();

            isShowInput = true;
        }

        /**
         * The emoji icon always keeps the keyboard toggle set in initDiff; listeners passed here
         * are ignored.
         */
        @Override
        public void setOnEmojiIconClickListener(View.OnClickListener listener) {
            //do nothing
        }
    }


}
