/*
 * Draws a rounded-square progress ring: a background-colored outline, with a progress-colored
 * outline over it from which a pie wedge covering the unfinished fraction is erased, so the ring
 * fills clockwise from the top as progress grows. The constructor converts the dp defaults to
 * pixels and reads the XML attributes, then calls init to build the paints and pick the idle icon.
 * onSizeChanged sizes the outline and wedge bounds, and onDraw uses them together with
 * ProgressBar's getProgress and getMax. An idle icon shows at zero progress and a done icon at
 * full progress.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ProgressBar;

import com.talletia.ifun.R;

public class SendProgressView extends ProgressBar {

    private Paint mBackgroundPaint;//圆角背景画笔
    private Paint mProgressPaint;//进度的画笔
    private Bitmap mBitmap;//初始图标
    private Bitmap mDoneBitmap;//完成图标
    private Xfermode xfermode;//设置显示规则模式
    private RectF mArcRectf;//进度扇形范围
    private RectF mRectF;//圆角矩形范围

    private int mProgressBg = Color.WHITE;//圆一圈背景颜色
    private int mProgressColor = 0xfff43123;//进度颜色
    private float mProgressStrokeWidth = 1.75f;//进度圆圈粗细
    private float mRadiusSize = 7.5f;//圆角size
    private int mStyle = 0;//样式 0：红色箭头 1：白色图标
    /**
     * Default size in dp, turned into pixels by the constructor and used by onMeasure whenever the
     * measure spec is not EXACTLY.
     */
    private int mDefaultWidth = 24;
    private int mDefaultHeight = 24;

    public SendProgressView(Context context) {
        this(context, null);
    }

    public SendProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SendProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        mProgressStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mProgressStrokeWidth, displayMetrics);
        mRadiusSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mRadiusSize, displayMetrics);
        mDefaultWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mDefaultWidth, displayMetrics);
        mDefaultHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mDefaultHeight, displayMetrics);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SendProgressView);
        // Attributes are read by index in the styleable order: 0 background, 1 progress color, 2
        // stroke width, 3 corner radius, 4 style.
        mProgressColor = typedArray.getColor(1, mProgressColor);
        mStyle = typedArray.getInt(4, mStyle);
        mProgressStrokeWidth = typedArray.getDimension(2, mProgressStrokeWidth);
        mRadiusSize = typedArray.getDimension(3, mRadiusSize);

        // init must run after mStyle is read, since it chooses the idle icon by style. It also
        // resets mProgressBg to a style default, so the background attribute is read only
        // afterwards and applied to the paint init has already built.
        init();
        mProgressBg = typedArray.getColor(0, mProgressBg);
        mBackgroundPaint.setColor(mProgressBg);
        typedArray.recycle();
    }

    private void init() {
        if (mStyle == 0) {
            mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_red_arrow);
            mProgressBg = 0xffff8a8a;
        } else {
            mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_white);
            mProgressBg = 0xffffffff;
        }
        mDoneBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_put_done);
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setAntiAlias(true);
        mBackgroundPaint.setDither(true);
        mBackgroundPaint.setColor(mProgressBg);
        mBackgroundPaint.setStrokeWidth(mProgressStrokeWidth);
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        // Copies anti-alias, dither, stroke width and stroke style from the background paint, so
        // both outlines line up exactly.
        mProgressPaint = new Paint(mBackgroundPaint);
        mProgressPaint.setColor(mProgressColor);
        // DST_OUT clears whatever the wedge covers in the layer; onDraw uses it to cut the
        // unfinished part out of the progress outline.
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
        // Renders this view in software, so the xfermode erasing in onDraw is done on a software
        // layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getMeasureSpec(widthMeasureSpec, mDefaultWidth);
        int height = getMeasureSpec(heightMeasureSpec, mDefaultHeight);
        setMeasuredDimension(width, height);
    }

    private int getMeasureSpec(int measureSpec, int defaultSize) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // AT_MOST and UNSPECIFIED both fall back to the default; for example, wrap_content at
        // density 2 gives 48 px each way.
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = defaultSize;
        }
        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Insets by half the stroke width so the stroke, which is centered on the path, is not
        // clipped by the view edges.
        mRectF = new RectF(mProgressStrokeWidth / 2, mProgressStrokeWidth / 2, getWidth() - mProgressStrokeWidth / 2, getHeight() - mProgressStrokeWidth / 2);
        // Half the diagonal, so the wedge's circle reaches the corners. For 48x48, asq =
        // sqrt(24²+24²) ≈ 33.9 and the arc bounds run from about -9.9 to 57.9; getWidth() / 2 is
        // integer division.
        float asq = (float) Math.sqrt(Math.pow(getWidth() / 2, 2) + Math.pow(getHeight() / 2, 2));
        mArcRectf = new RectF(getWidth() / 2 - asq, getHeight() / 2 - asq, getWidth() / 2 + asq, getHeight() / 2 + asq);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRoundRect(mRectF, mRadiusSize, mRadiusSize, mBackgroundPaint);
        // The progress outline and the wedge go into an offscreen layer, so DST_OUT erases only
        // the progress outline and not the background outline drawn below it.
        int sc = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        mProgressPaint.setXfermode(null);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(mRectF, mRadiusSize, mRadiusSize, mProgressPaint);
        mProgressPaint.setXfermode(xfermode);
        mProgressPaint.setStyle(Paint.Style.FILL);
        // Uses float division; for example, progress 25 of max 100 gives 90 degrees. A max of zero
        // yields an infinite or NaN angle rather than an exception.
        float sweepAngle = 360 * (float) getProgress() / getMax();
        // Angles start at 3 o'clock, so -90 is the top. The erased wedge starts where progress
        // ends and sweeps the remaining 360 - sweep clockwise back to the top; at 90 degrees it
        // erases from 0 through 270, leaving only the top-right quarter of the outline.
        canvas.drawArc(mArcRectf, -90 + sweepAngle, 360 - sweepAngle, true, mProgressPaint);
        // Icons are drawn inside the layer after the wedge, with a null paint, so they are not
        // erased; the integer math centers them.
        if (sweepAngle <= 0) {
            canvas.drawBitmap(mBitmap, (getWidth() - mBitmap.getWidth()) / 2, (getHeight() - mBitmap.getHeight()) / 2, null);
        }
        if (sweepAngle >= 360) {
            canvas.drawBitmap(mDoneBitmap, (getWidth() - mDoneBitmap.getWidth()) / 2, (getHeight() - mDoneBitmap.getHeight()) / 2, null);
        }
        // Composites the layer back onto the view's canvas.
        canvas.restoreToCount(sc);
    }

}
