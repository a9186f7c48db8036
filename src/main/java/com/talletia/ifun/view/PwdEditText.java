/*
 * Draws a code-entry field on top of a standard single-line edit text. The real text is made
 * transparent and cursorless. onDraw paints pwdLegth boxes in groups of four, with a short
 * horizontal line between groups, and then fills each typed position with its character or a dot.
 * onTextChanged stores the text and its length, schedules a redraw, and notifies the
 * OnInputFinishListener when the length reaches the maximum set by the input filter.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.util.AttributeSet;

import com.talletia.ifun.R;

public class PwdEditText extends AppCompatEditText {
    private Paint mPwdPaint;//密码画笔
    private Paint mPwdPaintText;//密码针对文字画笔
    private Paint mRectPaint;//方框画笔
    private Paint mSpaceLinePaint;//空格画笔
    private int mWidth;//控件宽度
    private int mHeight;//输入框的高度
    private Rect mRect;//矩形
    private int mInputLength;//输入的密码长度
    private boolean isPassword = false;//密文是圆点,明文是文字
    /**
     * Sets the box count, the grouping and the length filter built in the constructor. The width
     * budget in onDraw reserves (pwdLegth / 4 - 1) separator slots, but the draw loop puts a
     * separator before every fourth box. The two counts agree only when this is a multiple of
     * four.
     */
    private int pwdLegth = 12;//输入密码的总长度

    //设置边框的颜色,默认为当前文字颜色
    private int strokeColor;
    //设置边框的宽度，默认设置为1px
    private int strokeSize;
    //设置密码之间的间隙,默认没有间隙
    private int verticalSpace;
    //设置密码圆点大小，默认10
    private int pwdSize;
    //密码的颜色,默认是白色
    private int textColor;
    //空格线条的宽度,默认12px
    private int spaceLineWidth;
    //空格左右预留空间,默认6px
    private int spaceLineMargin;
    private Context mContext;
    private String text;

    public PwdEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        //设置为不可见
        setTextColor(Color.TRANSPARENT);
        //设置游标不可见效果
        setCursorVisible(false);
        //设置输入最大字数
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(pwdLegth)});
        setSingleLine();

        //获取方框属性数据
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PwdEditText);
        //判断输入的是否是密码,默认为false
        isPassword = typedArray.getBoolean(0, false);
        //设置边框的颜色,默认为当前文字颜色
        strokeColor = typedArray.getColor(1, getCurrentTextColor());
        //设置边框的宽度，默认设置为1px
        strokeSize = typedArray.getDimensionPixelSize(2, 1);
        //设置密码之间的间隙,默认没有间隙
        verticalSpace = typedArray.getDimensionPixelSize(3, 0);
        //设置密码圆点大小，默认10
        pwdSize = typedArray.getDimensionPixelSize(4, 10);
        //设置密码的颜色,默认白色
        textColor = typedArray.getColor(5, 0xffffffff);
        //空格线的宽度，默认12px
        spaceLineWidth = typedArray.getDimensionPixelSize(6, 12);
        //空格的左右预供控件宽度,默认6px
        spaceLineMargin = typedArray.getDimensionPixelSize(7, 6);
        // The indexes 0 to 7 read above are positions in the R.styleable.PwdEditText array, so
        // they depend on the order in which those attributes are declared.
        typedArray.recycle();

        //设置密码画笔
        mPwdPaint = new Paint();
        mPwdPaint.setColor(textColor);
        //填充样式
        mPwdPaint.setStyle(Paint.Style.FILL);
        mPwdPaint.setAntiAlias(true);

        //对密码数字进行绘制,设置为白色
        mPwdPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPwdPaintText.setColor(textColor);
        mPwdPaintText.setTextSize(getTextSize());
        mPwdPaintText.setTextAlign(Paint.Align.CENTER);

        //绘制矩形线框
        mRectPaint = new Paint();
        //圆环/矩形 风格
        mRectPaint.setStyle(Paint.Style.STROKE);
        //矩形的边框颜色
        mRectPaint.setColor(strokeColor);
        //宽度
        mRectPaint.setStrokeWidth(strokeSize);
        //抗锯齿
        mRectPaint.setAntiAlias(true);

        //绘制空格线
        mSpaceLinePaint = new Paint();
        mSpaceLinePaint.setColor(strokeColor);
        mSpaceLinePaint.setStrokeWidth(strokeSize);
        mSpaceLinePaint.setAntiAlias(true);

        mBound = new Rect();
    }

    private final Rect mBound;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //画密码
        mWidth = getWidth();//得到控件宽度
        mHeight = getHeight();//得到高度
        //分组数,每4位一组
        int spaceTotal = pwdLegth / 4;
        //所有密码位数之间的间距
        int inputNumTotal = (pwdLegth - 1) * verticalSpace;
        //所有空格所占的间距,包括空格左右预留间隙
        int spaceTotalMargin = (spaceTotal - 1) * (spaceLineWidth + 2 * spaceLineMargin);
        //除输入框外所占的总宽度
        int spaceWidth = inputNumTotal + spaceTotalMargin + strokeSize;
        //输入框（边框）每个的宽度
        int singleWidth = (mWidth - spaceWidth) / pwdLegth;

        for (int i = 0; i < pwdLegth; i++) {//画输入框
            int rectLeft = strokeSize / 2 + (verticalSpace + singleWidth) * i + i / 4 * (spaceLineWidth + 2 * spaceLineMargin);
            int rectTop = strokeSize / 2 + 2;
            int rectBottom = mHeight - rectTop;
            mRect = new Rect(rectLeft, rectTop, rectLeft + singleWidth, rectBottom);
            canvas.drawRect(mRect, mRectPaint);//绘制边框
            //边框画好了之后在四个输入框后面加上空格
            if (i % 4 == 0 && i > 0) {
                // A separator sits left of the first box of each group after the first. In the
                // example above, box 4 at 140 gets a line from 122 to 134 at mid-height, which
                // leaves 6 px on each side between the previous box's right edge at 116 and box 4.
                int spaceLineLeft = rectLeft - spaceLineWidth - spaceLineMargin;
                int spaceLineRight = rectLeft - spaceLineMargin;
                canvas.drawLine(spaceLineLeft, mHeight / 2, spaceLineRight, mHeight / 2, mSpaceLinePaint);
            }
        }

        for (int i = 0; i < mInputLength; i++) {
            if (!isPassword) {
                //--纯文字模式
                String[] cs = text.split("");
                mPwdPaintText.getTextBounds(cs[i], 0, 1, mBound);
                // This x is the box centre, and mPwdPaintText centres text on it. Adding half the
                // glyph's bound height to mid-height sets the baseline so the glyph sits roughly
                // in the vertical middle.
                int lineLeft = strokeSize / 2 + (verticalSpace + singleWidth) * i + i / 4 * (spaceLineWidth + 2 * spaceLineMargin) + singleWidth / 2;
                int lineTop = mHeight / 2 + mBound.height() / 2;
                canvas.drawText(cs[i], lineLeft, lineTop, mPwdPaintText);
            } else {
                //--密码圆点模式
                int cx = strokeSize / 2 + (verticalSpace + singleWidth) * i + i / 4 * (spaceLineWidth + 2 * spaceLineMargin) + singleWidth / 2;
                int cy = mHeight / 2;
                float radius = pwdSize;//圆点大小
                canvas.drawCircle(cx, cy, radius, mPwdPaint);
            }
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        mInputLength = text.toString().length();//获得输入字符的长度
        this.text = text.toString();
        invalidate();
        // Fires each time the length reaches the maximum, so deleting one character and typing it
        // again notifies the listener a second time with the full text.
        if (mInputLength == pwdLegth && mOnInputFinishListener != null) {
            mOnInputFinishListener.onInputFinish(text.toString());
        }
    }

    private OnInputFinishListener mOnInputFinishListener;

    public void setOnInputFinishListener(OnInputFinishListener listener) {
        this.mOnInputFinishListener = listener;
    }

    public interface OnInputFinishListener {
        void onInputFinish(String text);
    }
}
