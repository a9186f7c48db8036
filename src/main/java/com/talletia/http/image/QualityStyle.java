/*
 * Image style for output quality, either absolute (q_) or relative (Q_). Both setters clamp into
 * [1,100] and each zeroes the other field, so at most one is non-zero and toParamString emits
 * whichever is set. A new object with neither set yields an empty segment.
 */
package com.talletia.http.image;

import android.support.annotation.NonNull;

/**
 * 定义图片质量调整样式
 *
 */
public class QualityStyle implements ImageStyle {

    private static final int MIN_QUALITY = 1;

    private static final int MAX_QUALITY = 100;

    /**
     * 定义经过处理后的绝对质量值，范围[1,100]
     *
     * @see #setAbsoluteQuality(int)
     */
    private int absoluteQuality;

    /**
     * 定义经过处理后的相对质量值，范围[1,100]
     *
     * @see #setRelativeQuality(int)
     */
    private int relativeQuality;

    @Override
    @NonNull
    public String toParamString() {
        if ((absoluteQuality > 0) || (relativeQuality > 0)) {
            // 两个参数只会存在一个有效值，而另一个是0
            StringBuilder sb = new StringBuilder();
            sb.append("/quality");
            // setRelativeQuality(55) gives /quality,Q_55 and setAbsoluteQuality(80) gives
            // /quality,q_80.
            if (relativeQuality > 0) {
                // 相对质量
                sb.append(String.format(",Q_%s", relativeQuality));
            } else {
                // 绝对质量
                sb.append(String.format(",q_%s", absoluteQuality));
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Clamps rather than rejects: 0 or a negative becomes 1 and 150 becomes 100, so every setter
     * call leaves a non-zero value.
     */
    private int clampQuality(int quality) {
        if (quality < MIN_QUALITY) {
            quality = MIN_QUALITY;
        } else if (quality > MAX_QUALITY) {
            quality = MAX_QUALITY;
        }
        return quality;
    }

    public int getAbsoluteQuality() {
        return absoluteQuality;
    }

    /**
     * 设置图片绝对质量，范围[1,100]。
     * 执行此操作将设置<b>相对质量</b>清零，并反之
     *
     * @param quality 绝对质量
     * @see #getAbsoluteQuality()
     */
    public void setAbsoluteQuality(int quality) {
        this.absoluteQuality = clampQuality(quality);
        // Clearing the other field keeps the single-active-value rule that toParamString relies
        // on.
        this.relativeQuality = 0;
    }

    public int getRelativeQuality() {
        return relativeQuality;
    }

    /**
     * 设置图片相对质量，范围[1,100]。
     * 执行此操作将设置<b>绝对质量</b>清零，并反之
     *
     * @param quality 相对质量
     * @see #getRelativeQuality()
     */
    public void setRelativeQuality(int quality) {
        this.relativeQuality = clampQuality(quality);
        this.absoluteQuality = 0;
    }
}
