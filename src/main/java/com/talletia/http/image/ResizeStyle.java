/*
 * Image style for resizing to explicit dimensions. It builds a /resize segment from whichever
 * options are set: mode, width, height, short edge, long edge, the limit_0 flag and a fill colour.
 * The numeric setters clamp into [1,4096], so a size field is zero only until it is first set, and
 * zero means the option is left out. The colour setter accepts only six hex digits or an empty
 * value. toParamString returns an empty string when no option is set, so an untouched object adds
 * nothing to the URL.
 */
package com.talletia.http.image;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定义图片按指定尺寸调整大小的样式
 *
 */
public class ResizeStyle implements ImageStyle {

    /**
     * 缩放模式：mfit
     */
    public static final String MFIT_MODE = "mfit";

    /**
     * 缩放模式：lfit
     */
    public static final String LFIT_MODE = "lfit";

    /**
     * 缩放模式：fill
     */
    public static final String FILL_MODE = "fill";

    /**
     * 缩放模式：pad
     */
    public static final String PAD_MODE = "pad";

    /**
     * 忽略长宽比按照参数修改固定缩放大小
     */
    public static final String FIXED_MODE = "fixed";

    private static final int MIN_SIZE = 1;

    /**
     * Upper bound, and MIN_SIZE the lower bound, applied by all four size setters.
     */
    private static final int MAX_SIZE = 4096;

    /**
     * 定义图片调整模式，为空表示不设置模式
     *
     * @see #MFIT_MODE
     * @see #LFIT_MODE
     * @see #FILL_MODE
     * @see #PAD_MODE
     * @see #FIXED_MODE
     */
    @Tagged
    private String mode;

    /**
     * 定义经过处理后的宽度，范围[1,4096]
     *
     * @see #setWidth(int)
     */
    private int width;

    /**
     * 定义经过处理后的高度，范围[1,4096]
     *
     * @see #setHeight(int)
     */
    private int height;

    /**
     * 指定缩略图长边的边长，范围[1,4096]
     *
     * @see #setLongEdge(int)
     */
    private int longEdge;

    /**
     * 指定缩略图短边的边长，范围[1,4096]
     *
     * @see #setShortEdge(int)
     */
    private int shortEdge;

    /**
     * 为true时追加limit_0参数，默认为false
     *
     * @see #isLimitToOriginal()
     * @see #setLimitToOriginal(boolean)
     */
    private boolean limitToOriginal;

    /**
     * 设置图片在缩放过程中需要填充的颜色。
     * 使用16进制颜色值参数，ffffff（白色）、000000（黑色）
     *
     * @see #getColor()
     * @see #setColor(String)
     */
    private String color;

    @Override
    @NonNull
    public final String toParamString() {
        StringBuilder sb = new StringBuilder();

        sb.append("/resize");
        // Counts the appended options; with none, the bare /resize prefix is dropped rather than
        // emitted.
        int effectFlags = 0;

        if (!TextUtils.isEmpty(mode)) {
            effectFlags++;
            sb.append(",m_").append(mode);
        }

        // Options always appear in the fixed order m, w, h, s, l, limit_0, color; lfit with width
        // and height 800 gives /resize,m_lfit,w_800,h_800.
        if (width > 0) {
            effectFlags++;
            sb.append(",w_").append(width);
        }

        if (height > 0) {
            effectFlags++;
            sb.append(",h_").append(height);
        }

        if (shortEdge > 0) {
            effectFlags++;
            sb.append(",s_").append(shortEdge);
        }

        if (longEdge > 0) {
            effectFlags++;
            sb.append(",l_").append(longEdge);
        }

        // Only the true state is expressed; false appends nothing at all.
        if (limitToOriginal) {
            effectFlags++;
            sb.append(",limit_0");
        }

        if (!TextUtils.isEmpty(color)) {
            effectFlags++;
            sb.append(",color_").append(color);
        }

        return (effectFlags == 0) ? "" : sb.toString();
    }

    public String getMode() {
        return mode;
    }

    /**
     * Stores any string without checking it against the mode constants; null or empty drops the m_
     * option.
     */
    public void setMode(@Tagged String mode) {
        this.mode = mode;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        // 0 or a negative becomes 1 and 5000 becomes 4096; no setter value returns the field to 0,
        // so once set the width is always emitted.
        if (width < MIN_SIZE) {
            this.width = MIN_SIZE;
        } else if (width > MAX_SIZE) {
            this.width = MAX_SIZE;
        } else {
            this.width = width;
        }
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        // Same clamping as setWidth: -5 becomes 1 and 9000 becomes 4096.
        if (height < MIN_SIZE) {
            this.height = MIN_SIZE;
        } else if (height > MAX_SIZE) {
            this.height = MAX_SIZE;
        } else {
            this.height = height;
        }
    }

    public int getLongEdge() {
        return longEdge;
    }

    /**
     * 指定长边长度，范围[1,4096]
     *
     * @param longEdge 指定的长边长度
     */
    public void setLongEdge(int longEdge) {
        // Same clamping as setWidth, and once set the l_ option is always emitted.
        if (longEdge < MIN_SIZE) {
            this.longEdge = MIN_SIZE;
        } else if (longEdge > MAX_SIZE) {
            this.longEdge = MAX_SIZE;
        } else {
            this.longEdge = longEdge;
        }
    }

    public int getShortEdge() {
        return shortEdge;
    }

    /**
     * 指定短边长度，范围[1,4096]
     *
     * @param shortEdge 指定的短边长度
     */
    public void setShortEdge(int shortEdge) {
        // Same clamping as setWidth, and once set the s_ option is always emitted.
        if (shortEdge < MIN_SIZE) {
            this.shortEdge = MIN_SIZE;
        } else if (shortEdge > MAX_SIZE) {
            this.shortEdge = MAX_SIZE;
        } else {
            this.shortEdge = shortEdge;
        }
    }

    public boolean isLimitToOriginal() {
        return limitToOriginal;
    }

    /**
     * 为true时追加limit_0参数，默认为false
     *
     * @param limitToOriginal 是否追加limit_0参数
     */
    public void setLimitToOriginal(boolean limitToOriginal) {
        this.limitToOriginal = limitToOriginal;
    }

    public String getColor() {
        return color;
    }

    /**
     * 设置图片在缩放过程中需要填充的颜色。
     * 使用16进制颜色值参数，ffffff（白色）、000000（黑色）
     *
     * @param color 缩放过程中需要填充的颜色
     */
    public void setColor(String color) {
        // Values such as fff or #ffffff are ignored and the previous colour is kept; null or empty
        // clears it, and a valid value such as ff00aa is stored as FF00AA.
        if (TextUtils.isEmpty(color) || color.matches(HEX_COLOR_PATTERN)) {
            this.color = (color == null) ? null : color.toUpperCase();
        }
    }

    /**
     * Anchored pattern matching exactly six hex digits with no leading #.
     */
    private static final String HEX_COLOR_PATTERN = "^[0-9a-fA-F]{6}$";

    /**
     * Runtime-retained marker for the mode field and the setter parameter; it does no checking of
     * its own.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.PARAMETER})
    public @interface Tagged {
    }
}
