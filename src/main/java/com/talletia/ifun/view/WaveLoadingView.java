/*
 * Round progress indicator: a circle in the background colour is filled from the bottom to
 * mPercent by a swaying wave in the wave colour, with the percentage written over it. Each frame
 * is built in an off-screen bitmap so the wave can be clipped to the circle with SRC_IN, then
 * copied to the view. onDraw schedules its own next frame after 100 ms, so the wave keeps moving
 * and a value from setPercent appears without further calls.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.talletia.ifun.R;

public class WaveLoadingView extends View {

    /**
     * Set only from EXACTLY measure specs; both stay 0 otherwise.
     */
    private int mWidth;
    private int mHeight;

    private Paint mPaint;
    private Path mPath;
    private Paint mTextPaint;
    private int mPercent;

    /**
     * Off-screen layer where circle and wave are combined before being copied to the view.
     */
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private final Paint mSRCPaint;

    /**
     * SRC_IN keeps wave pixels only where the circle already covers the layer, and colours them
     * with the wave paint.
     */
    private PorterDuffXfermode mMode = new PorterDuffXfermode(
            PorterDuff.Mode.SRC_IN);

    /**
     * Top edge of the wave, in pixels from the top of the view.
     */
    private int waveY;

    //设置绘制频率
    private int invalidateDelayedTime = 100;

    //文字大小
    private int mTextSize;
    //文字颜色
    private int mTextColor;

    //背景颜色
    private int mBackGroundColor;

    private int mWaveColor;

    /**
     * Steps once per frame between -1 and 51, moving the wave's control points sideways.
     */
    private int phase;

    private boolean isLeft;

    public WaveLoadingView(Context context) {
        this(context, null);
    }

    public WaveLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViewAttrs(attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.WaveLoadingView);
        // Styleable indices 3, 2, 0 and 1 are read as text size (default 24 sp), text colour,
        // background colour and wave colour.
        mTextSize = a.getDimensionPixelSize(3, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, getResources()
                        .getDisplayMetrics()));
        mTextColor = a.getColor(2, Color.BLACK);

        mBackGroundColor = a.getColor(0, Color
                .parseColor("#88dddddd"));
        mWaveColor = a.getColor(1, context.getResources().getColor(R.color
                .my_blue));
        a.recycle();
        // 画波浪
        mPaint = new Paint();
        mPaint.setStrokeWidth(10);
        mPath = new Path();
        mPaint.setAntiAlias(true);
        mPaint.setColor(mWaveColor);

        // 画背景圆
        mSRCPaint = new Paint();
        mSRCPaint.setAntiAlias(true);
        // Initial 500x500 layer so drawing has a target; onSizeChanged replaces it with one
        // matching the view once the size is non-zero.
        mBitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);

        mSRCPaint.setColor(mBackGroundColor);

        // 画文字
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);

    }

    private void initViewAttrs(AttributeSet attrs) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // In other modes the size from an earlier EXACTLY pass is kept, so wrap_content measures 0
        // on the first pass.
        if (widthMode == MeasureSpec.EXACTLY) {
            mWidth = width;
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            mHeight = height;
        }
        waveY = mHeight;
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Reverses at the ends: from 51 it steps down to 50, and from -1 it steps up to 0.
        if (phase > 50) {
            isLeft = true;
        } else if (phase < 0) {
            isLeft = false;
        }
        if (isLeft) {
            phase--;
        } else {
            phase++;
        }
        mPath.reset();
        // For example, 40 percent in a 200 px view puts the wave at y=120. Both control points sit
        // at x=2*phase+100, one 50 px below the line and one 50 px above it.
        waveY = (int) ((1.0F - mPercent / 100.0F) * mHeight);
        mPath.moveTo(0, waveY);
        mPath.cubicTo(2 * phase + 100, waveY + 50, 2 * phase + 100, waveY - 50, mWidth, waveY);
        mPath.lineTo(mWidth, mHeight);
        mPath.lineTo(0, mHeight);
        mPath.close();
        // 先画背景底色
        mBitmap.eraseColor(Color.parseColor("#00000000"));

        // The circle is drawn first, so it is the destination that SRC_IN keeps.
        mCanvas.drawCircle(mWidth / 2, mHeight / 2, mWidth / 2, mSRCPaint);
        // 再画波浪
        mPaint.setXfermode(mMode);
        mCanvas.drawPath(mPath, mPaint);
        // Cleared so the paint is not left in SRC_IN mode.
        mPaint.setXfermode(null);
        // 将内存图画绘制到界面上
        canvas.drawBitmap(mBitmap, 0, 0, null);

        // 最后画文字
        String progress = mPercent + "%";
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setColor(mTextColor);
        float dx = mTextPaint.measureText(progress);
        // Drawn on the view canvas after the bitmap, so the text is not clipped to the circle. The
        // +20 lowers the baseline below the centre.
        canvas.drawText(progress, mWidth / 2 - (dx / 2), (mHeight / 2) + 20, mTextPaint);

        //每100ms刷新一次UI
        postInvalidateDelayed(invalidateDelayedTime);
    }

    /**
     * 设置百分比
     */
    public void setPercent(int percent) {
        // Values of 100 or more are stored as 99; others are stored as given. Nothing is
        // invalidated here, so the next scheduled frame shows the new value.
        if (percent >= 100) {
            percent = 99;
        }
        mPercent = percent;
    }

    public int getPercent() {
        return this.mPercent;
    }
}
