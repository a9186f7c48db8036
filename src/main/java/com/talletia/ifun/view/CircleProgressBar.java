/*
 * Draws a circular progress ring: a full background circle, then an arc swept clockwise from the
 * top in proportion to progress over a maximum. XML attributes set the stroke color, the width and
 * the maximum. onMeasure fits the ring to the smaller side and places three check-mark points as
 * fractions of the radius. Once the arc reaches 360 degrees, onDraw animates a check mark one
 * pixel per frame by re-posting invalidations every 30 ms, while a stored progress of 101 draws
 * the finished mark at once.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.talletia.ifun.R;

public class CircleProgressBar extends View {

    private int mProgressColor;
    private float mProgressWidth;
    private float mSeekBarDegree = 0;
    private Paint mPaint;
    private int mSeekBarSize;
    private int mSeekBarRadius;
    private int mCurrentProgress = 0;
    private int mSeekBarMax;
    private Paint mBackgroundPaint;
    private Context mContext;
    //圆弧的矩形绘制区域
    private RectF mArcRectF = null;
    private float mStartX,mStartY,mMiddleX,mMiddleY,mEndX,mEndY,mCurX,mCurY;

    public CircleProgressBar(Context context) {
        super(context);
        mContext = context;
        initViewAttrs(null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initViewAttrs(attrs);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initViewAttrs(attrs);
    }

    private void initViewAttrs(AttributeSet attrs){
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
        // Values are read by index in R.styleable.CircleProgressBar: the color defaults to blue,
        // the stroke width to 5 px and the maximum to 100.
        mProgressColor = typedArray.getColor(1, Color.BLUE);
        mProgressWidth = typedArray.getDimension(0,5);
        mSeekBarMax = typedArray.getInteger(2, 100);
        mPaint = new Paint();
        mPaint.setColor(mProgressColor);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mProgressWidth);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(getResources().getColor(R.color.background_color));
        mBackgroundPaint.setAntiAlias(true);
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setStrokeWidth(mProgressWidth);

        mArcRectF = new RectF();
        typedArray.recycle();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();
        mSeekBarSize = width <= height ?  width : height;
        // Half the stroke is taken off so the stroke stays inside the view; for a 200x300 view
        // with a stroke of 10, the size is 200 and the radius is 95.
        mSeekBarRadius = mSeekBarSize / 2 - (int)mProgressWidth/2;
        // Integer division truncates, so a radius of 95 gives start (45,98), middle (76,125) and
        // end (136,64), in pixels from the view's top-left corner.
        mStartX = mSeekBarRadius * 12 / 25;
        mStartY = mSeekBarRadius * 26 / 25;
        mMiddleX = mSeekBarRadius * 20 / 25;
        mMiddleY = mSeekBarRadius * 33 / 25;
        mEndX = mSeekBarRadius * 36 / 25;
        mEndY = mSeekBarRadius * 17 / 25;
        // 计算圆弧的矩形绘制区域
        mArcRectF.set(mProgressWidth / 2,mProgressWidth / 2,
                mSeekBarSize - mProgressWidth / 2,mSeekBarSize - mProgressWidth / 2);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.drawArc(mArcRectF, -90, 360, false, mBackgroundPaint);
        canvas.drawArc(mArcRectF, -90, mSeekBarDegree, false, mPaint);
        // A cursor x of zero means the animation has not started yet or was reset by setStartXY,
        // so it begins at the start point.
        if (mSeekBarDegree == 360 && mCurrentProgress != 101) {
            if (mCurX == 0) {
                mCurX = mStartX;
                mCurY = mStartY;
            }
            // 绘制对号
            drawLine(canvas);
        } else if (mCurrentProgress == 101) {
            // 绘制对勾
            canvas.drawLine(mStartX, mStartY, mMiddleX, mMiddleY, mPaint);
            canvas.drawLine(mMiddleX, mMiddleY, mEndX, mEndY, mPaint);
        }
        super.onDraw(canvas);
    }

    /**
     * Each frame advances x by one: y rises by one on the down stroke, and falls by one on the up
     * stroke. At the middle x, mMiddleY is overwritten with the y the cursor reached, and the
     * static 101 mark then uses that value. The float compare hits exactly because the start and
     * middle are whole numbers.
     */
    private void drawLine(Canvas canvas) {
        if (mCurX< mMiddleX) {
            canvas.drawLine(mStartX, mStartY, mCurX, mCurY, mPaint);
            mCurY +=1;
        } else if (mCurX == mMiddleX){
            mMiddleY = mCurY;
            canvas.drawLine(mStartX, mStartY, mMiddleX, mMiddleY, mPaint);
        } else {
            if (mCurX < mEndX) {
                mCurY -=1;
                canvas.drawLine(mStartX, mStartY, mMiddleX, mMiddleY, mPaint);
                canvas.drawLine(mMiddleX, mMiddleY, mCurX, mCurY, mPaint);
            } else {
                mCurY -= 1;
                canvas.drawLine(mStartX, mStartY, mMiddleX, mMiddleY, mPaint);
                canvas.drawLine(mMiddleX, mMiddleY, mCurX, mCurY, mPaint);
                // Returning skips postInvalidateDelayed, which stops the animation once x reaches
                // the end.
                return;
            }
        }
        mCurX +=1;
        postInvalidateDelayed(30);
    }

    public synchronized void setProgress(int progress) {
        // The raw value is stored before clamping, so a 101 survives for onDraw while the arc is
        // clamped to full. 50 of 100 gives 180 degrees, and 33 of 100 gives 118 because the math
        // is integer.
        mCurrentProgress = progress;
        if (progress > mSeekBarMax) {
            progress = mSeekBarMax;
        }
        if (progress < 0) {
            progress = 0;
        }
        if (0 != mSeekBarMax) {
            mSeekBarDegree = progress * 360 /mSeekBarMax;
            invalidate();
        }
    }

    public synchronized int  getProgress() {
        return mCurrentProgress;
    }

    public synchronized void setProgressMax(int max) {
        // The arc does not change until the next setProgress call.
        mSeekBarMax = max;
    }

    public synchronized int getProgressMax(){
        return mSeekBarMax;
    }

    /**
     * This lets the next full ring replay the check animation from its start point.
     */
    public synchronized void setStartXY() {
        mCurX = 0;
        mCurY = 0;
    }
}
