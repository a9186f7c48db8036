/*
 * Static helpers that turn a plain image URL into one carrying image-processing parameters for a
 * fixed set of common sizes. Each helper builds or reuses a style object and hands it to one
 * lazily created OssImageProcessor, which leaves URLs it does not recognise unchanged. The three
 * preset sizes also pass the shared relative-quality style. Preset styles are built on first use
 * and cached in static fields, so each preset size is read from ImageSizes once, when its style is
 * first built.
 */
package com.talletia.http.image;

import android.text.TextUtils;

import com.talletia.imagepicker.ImageSizes;

/**
 * 辅助类，用于构造带OSS样式后缀的图片地址
 *
 */
public class ImageUrlBuilder {

    private static ImageProcessor processor;

    /**
     * Creates the processor on the first call with double-checked locking; later calls return the
     * same instance.
     */
    public static ImageProcessor getProcessor() {
        if (processor == null) {
            synchronized (ImageUrlBuilder.class) {
                if (processor == null) {
                    processor = new OssImageProcessor();
                }
            }
        }
        return processor;
    }

    private static volatile QualityStyle qualityOption;

    /**
     * Relative quality 55 renders as /quality,Q_55 and is appended after each preset resize style.
     */
    private static QualityStyle getQualityOption() {
        if (qualityOption == null) {
            QualityStyle option = new QualityStyle();
            option.setRelativeQuality(55);
            qualityOption = option;
        }
        return qualityOption;
    }

    private static volatile ResizeStyle mfitOption;

    /**
     * Combines the cached mfit resize, which uses the thumbnail size for both width and height,
     * with the shared quality style; a size of 200 gives /resize,m_mfit,w_200,h_200/quality,Q_55.
     */
    public static String resizeMfit(String url) {
        if (mfitOption == null) {
            ResizeStyle option = new ResizeStyle();
            option.setMode(ResizeStyle.MFIT_MODE);
            option.setWidth(ImageSizes.getThumbSize());
            option.setHeight(ImageSizes.getThumbSize());
            mfitOption = option;
        }
        return getProcessor().applyStyles(url, mfitOption, getQualityOption());
    }

    private static volatile ResizeStyle lfitOption;

    /**
     * Same pattern as resizeMfit, but in lfit mode and sized from the middle size.
     */
    public static String resizeLfit(String url) {
        if (lfitOption == null) {
            ResizeStyle option = new ResizeStyle();
            option.setMode(ResizeStyle.LFIT_MODE);
            option.setWidth(ImageSizes.getMiddleSize());
            option.setHeight(ImageSizes.getMiddleSize());
            lfitOption = option;
        }
        return getProcessor().applyStyles(url, lfitOption, getQualityOption());
    }

    private static volatile ResizeStyle lfitAltOption;

    /**
     * Same as resizeLfit, but sized from the large size and cached in its own field.
     */
    public static String resizeLfitAlt(String url) {
        if (lfitAltOption == null) {
            ResizeStyle option = new ResizeStyle();
            option.setMode(ResizeStyle.LFIT_MODE);
            option.setWidth(ImageSizes.getLargeSize());
            option.setHeight(ImageSizes.getLargeSize());
            lfitAltOption = option;
        }
        return getProcessor().applyStyles(url, lfitAltOption, getQualityOption());
    }

    /**
     * Builds a fresh lfit style on every call and adds no quality style; a zero or negative width
     * or height returns the URL untouched instead of being clamped to 1.
     */
    public static String resizeTo(String url, int width, int height) {
        if ((width > 0) && (height > 0)) {
            ResizeStyle option = new ResizeStyle();
            option.setMode(ResizeStyle.LFIT_MODE);
            option.setWidth(width);
            option.setHeight(height);
            return getProcessor().applyStyle(url, option);
        }
        return url;
    }

    private static FormatStyle gifFormatOption;

    public static String convertGifToJpg(String url) {
        // Only URLs ending in .gif or .GIF are converted; mixed case such as .Gif, and URLs with a
        // query string after the extension, are returned unchanged.
        if (!TextUtils.isEmpty(url) && (url.endsWith(".gif") || url.endsWith(".GIF"))) {
            if (gifFormatOption == null) {
                gifFormatOption = new FormatStyle(FormatStyle.JPG);
            }
            return getProcessor().applyStyle(url, gifFormatOption);
        }
        return url;
    }
}
