/*
 * Draws a spinning loading ring: a full circle in one color with a fixed-length arc in a second
 * color drawn over it. A repeating linear ValueAnimator turns the arc's start angle from 0 to 360
 * degrees on each cycle. Attaching to a window starts the animator and detaching ends it.
 * onSizeChanged computes the center, radius and arc bounds that onDraw needs, and onDraw draws
 * nothing until that has run. Setters change colors, stroke width, sweep or duration at runtime,
 * redoing the geometry or rebuilding the animator as needed.
 */
package com.talletia.ifun.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.talletia.ifun.R;

public class LoadingView extends View {

    private static final String TAG = LoadingView.class.getSimpleName();

    private int mFullColor = Color.LTGRAY; // 完整圆环颜色
    private int mProgressColor = Color.GRAY;// 进度圆环颜色
    private int mStrokeWidth = 20; // 圆环宽度

    private float mCenterX = 0; // 中心点x值
    private float mCenterY = 0; // 中心点y值

    private float mRadius = 0; //圆环半径

    private float mStartDegree = 0; // 开始角度

    /**
     * Length of the arc in degrees; onDraw negates it, so the arc runs counter-clockwise from
     * mStartDegree.
     */
    private float mSwipeDegree = 90; // 进度圆环弧度

    /**
     * Time for one full turn in milliseconds; it is only read when the animator is built, so a
     * change must go through setDuration.
     */
    private int mDuration = 1000; // 动画时间

    private ValueAnimator animator;

    private Paint mFullCirclePaint;  // 完整圆环画笔
    private Paint mProgressCirclePaint; // 进度圆环画笔

    /**
     * Stays null until the first onSizeChanged, which is how onDraw and setStrokeWidth tell
     * whether the geometry is known yet.
     */
    private RectF mRectF; // 圆环区域

    public LoadingView(Context context) {
        super(context);
        init();
    }

    public LoadingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttr(attrs);
        init();
    }

    public LoadingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttr(attrs);
        init();
    }

    /**
     * Indexes 0 to 4 are positions in the R.styleable.LoadingView array, so they must line up with
     * how that array orders its attributes. A stroke width missing from XML falls back to 10 px
     * here, while the one-argument constructor skips this method and keeps the field default of
     * 20.
     */
    private void initAttr(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.LoadingView);
        mFullColor = typedArray.getColor(0, Color.LTGRAY);
        mProgressColor = typedArray.getColor(1, Color.GRAY);
        mDuration = typedArray.getInt(2, 1000);
        mSwipeDegree = typedArray.getFloat(3, 90);
        mStrokeWidth = typedArray.getDimensionPixelSize(4, 10);
        typedArray.recycle();
    }

    /**
     * Must run after initAttr, since the paints copy the color and stroke fields when they are
     * created; later changes reach the paints only through the setters.
     */
    private void init() {
        mFullCirclePaint = new Paint();
        mFullCirclePaint.setColor(mFullColor);
        mFullCirclePaint.setStrokeWidth(mStrokeWidth);
        mFullCirclePaint.setStyle(Paint.Style.STROKE);
        mFullCirclePaint.setAntiAlias(true);

        mProgressCirclePaint = new Paint();
        mProgressCirclePaint.setColor(mProgressColor);
        mProgressCirclePaint.setStrokeWidth(mStrokeWidth);
        mProgressCirclePaint.setStyle(Paint.Style.STROKE);
        mProgressCirclePaint.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCenterX = getWidth() / 2;
        mCenterY = getHeight() / 2;
        // The stroke is centered on the circle path, so the stroke width is taken off the smaller
        // padded side before halving to keep the ring inside. Example: a 200x150 view with 10 px
        // padding and a 20 px stroke gives min(180, 130) = 130, minus 20 is 110, halved is a 55 px
        // radius. The division is on ints, so an odd remainder is dropped.
        mRadius = (Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) - mStrokeWidth) / 2;
        mRectF = new RectF(mCenterX - mRadius, mCenterY - mRadius, mCenterX + mRadius, mCenterY + mRadius);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnim();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        endAnim();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRectF != null) {
            Log.i(TAG, "mCenterX=" + mCenterX + ",mCenterY=" + mCenterY + ",mRadius=" + mRadius + ",mStartDegree=" + mStartDegree);
            //绘制原圆环
            canvas.drawCircle(mCenterX, mCenterY, mRadius, mFullCirclePaint);
            //绘制进度圆环
            canvas.drawArc(mRectF, mStartDegree, -mSwipeDegree, false, mProgressCirclePaint);
        }
    }

    // 开始动画
    private void startAnim() {
        Log.i(TAG, "startAnim");
        // An existing animator is reused and restarted if a detach ended it; a new one is built
        // only the first time or after setDuration has cleared the field.
        if (animator != null) {
            if (!animator.isRunning()) {
                animator.start();
            }
        } else {
            animator = ValueAnimator.ofFloat(0, 360);
            animator.setDuration(mDuration);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each update on a running animation sets the angle and requests a redraw, one
                    // frame at a time. The modulo maps the final value 360 to 0, so a cycle ends
                    // where the next begins.
                    if (animation.isRunning()) {
                        float value = (float) animation.getAnimatedValue();
                        mStartDegree = (value % 360);
                        invalidate();
                    }
                }
            });
            animator.start();
        }
    }

    // 结束动画
    private void endAnim() {
        Log.i(TAG, "endAnim");
        if (animator != null) {
            // The animator stops driving redraws while detached, but the instance is kept for
            // startAnim to restart.
            animator.end();
        }
    }

    public void setFirstColor(int firstColor) {
        this.mFullColor = firstColor;
        if (mFullCirclePaint != null) {
            mFullCirclePaint.setColor(mFullColor);
        }
        invalidate();
    }

    public void setProgressColor(int progressColor) {
        this.mProgressColor = progressColor;
        if (mProgressCirclePaint != null) {
            mProgressCirclePaint.setColor(mProgressColor);
        }
        invalidate();
    }

    /**
     * The paints change here, and mRadius and mRectF are recomputed if the view is already laid out.
     */
    public void setStrokeWidth(int strokeWidth) {
        this.mStrokeWidth = strokeWidth;
        if (mFullCirclePaint != null) {
            mFullCirclePaint.setStrokeWidth(mStrokeWidth);
        }
        if (mProgressCirclePaint != null) {
            mProgressCirclePaint.setStrokeWidth(mStrokeWidth);
        }
        if (mRectF != null) {
            // Reruns the size math with the current size so the ring stays inside the view.
            // Example: raising the stroke from 20 to 40 in a 130 px padded box cuts the radius
            // from 55 to 45.
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
        invalidate();
    }

    /**
     * The duration is fixed when the animator is built, so a new duration drops the old animator.
     * If the view is attached to a window, a new one is built and started now; otherwise it is
     * built on the next attach.
     */
    public void setDuration(int duration) {
        mDuration = duration;
        if (animator != null) {
            if (animator.isRunning()) {
                animator.end();
            }
            animator = null;
        }
        if (getWindowToken() != null) {
            startAnim();
        }
    }

    /**
     * Takes effect on the next frame, since onDraw reads the field each time; the int is widened
     * into the float field.
     */
    public void setSwipeDegree(int swipeDegree) {
        mSwipeDegree = swipeDegree;
        invalidate();
    }
}
