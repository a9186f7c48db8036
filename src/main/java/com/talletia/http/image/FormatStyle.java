/*
 * Image style that asks the image service to re-encode a picture into another format by producing
 * a format path segment. The format string is stored as given. The Tagged annotation marks the
 * field and the setter parameter that take one of the listed constants, but nothing in this class
 * checks the value.
 */
package com.talletia.http.image;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定义图片格式调整样式
 *
 */
public class FormatStyle implements ImageStyle {

    /**
     * 设置图片格式为JPG
     */
    public static final String JPG = "jpg";

    /**
     * 设置图片格式为PNG
     */
    public static final String PNG = "png";

    /**
     * 设置图片格式为WebP
     */
    public static final String WEBP = "webp";

    /**
     * 设置图片格式为位图
     */
    public static final String BMP = "bmp";

    /**
     * 设置图片格式为GIF
     */
    public static final String GIF = "gif";

    /**
     * 设置图片格式为TIFF
     */
    public static final String TIFF = "tiff";

    /**
     * 不设置格式（还原为默认输出原格式）
     */
    public static final String NONE = "";

    /**
     * 定义图片目标格式，传递空字符串表示使用原格式
     *
     * @see #NONE
     * @see #JPG
     * @see #PNG
     * @see #WEBP
     * @see #BMP
     * @see #GIF
     * @see #TIFF
     */
    @Tagged
    private String format;

    /**
     * Accepts any string, including null; a null or empty format makes toParamString produce
     * nothing.
     */
    public FormatStyle(String format) {
        this.format = format;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(@Tagged String format) {
        this.format = format;
    }

    @Override
    @NonNull
    public String toParamString() {
        // A null or empty format gives an empty segment, so an unset format adds nothing to the
        // URL; JPG gives /format,jpg.
        return TextUtils.isEmpty(format) ? "" : String.format("/format,%s", format);
    }

    /**
     * Runtime-retained marker usable on fields and parameters; it has no members and does no
     * checking of its own.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.PARAMETER})
    public @interface Tagged {
    }
}
