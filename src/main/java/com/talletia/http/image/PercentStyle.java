/*
 * Image style for scaling by percentage, producing /resize,p_N once a percent has been set. The
 * setter clamps values into [1,1000], so only the default of 0 produces an empty segment.
 */
package com.talletia.http.image;

import android.support.annotation.NonNull;

import java.util.Locale;

/**
 * 定义图片按比例调整大小的样式
 *
 */
public class PercentStyle implements ImageStyle {

    private static final int MIN_PERCENT = 1;

    private static final int MAX_PERCENT = 1000;

    /**
     * 定义经过处理后的尺寸百分比，可大于100（放大）
     */
    private int percent;

    @Override
    @NonNull
    public final String toParamString() {
        // Locale.CHINA fixes how %d formats its digits; setPercent(150) gives /resize,p_150.
        return (percent > 0) ? String.format(Locale.CHINA, "/resize,p_%d", percent) : "";
    }

    public int getPercent() {
        return percent;
    }

    /**
     * 设置新图片相对于原图的百分比尺寸，可大于100（放大），范围[1,1000]
     *
     * @param percent 图片百分比尺寸比例
     * @see #getPercent()
     */
    public void setPercent(int percent) {
        // Out-of-range values are clamped, not rejected: 0 becomes 1 and 2000 becomes 1000.
        if (percent < MIN_PERCENT) {
            this.percent = MIN_PERCENT;
        } else if (percent > MAX_PERCENT) {
            this.percent = MAX_PERCENT;
        } else {
            this.percent = percent;
        }
    }

}
