package com.talletia.http.image;

import android.text.TextUtils;

import com.talletia.imagepicker.ImageSizes;

/**
 * 辅助类，用于构造带OSS样式后缀的图片地址
 *
 */
public class ImageUrlBuilder {

    private static ImageProcessor processor;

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

    private static QualityStyle qualityOption;

    private static QualityStyle getQualityOption() {
        if (qualityOption == null) {
            qualityOption = new QualityStyle();
            qualityOption.setRelativeQuality(55);
        }
        return qualityOption;
    }

    private static ResizeStyle mfitOption;

    public static String resizeMfit(String url) {
        if (mfitOption == null) {
            mfitOption = new ResizeStyle();
            mfitOption.setMode(ResizeStyle.MFIT_MODE);
            mfitOption.setWidth(ImageSizes.getThumbSize());
            mfitOption.setHeight(ImageSizes.getThumbSize());
        }
        return getProcessor().applyStyles(url, mfitOption, getQualityOption());
    }

    private static ResizeStyle lfitOption;

    public static String resizeLfit(String url) {
        if (lfitOption == null) {
            lfitOption = new ResizeStyle();
            lfitOption.setMode(ResizeStyle.LFIT_MODE);
            lfitOption.setWidth(ImageSizes.getMiddleSize());
            lfitOption.setHeight(ImageSizes.getMiddleSize());
        }
        return getProcessor().applyStyles(url, lfitOption, getQualityOption());
    }

    private static ResizeStyle lfitAltOption;

    public static String resizeLfitAlt(String url) {
        if (lfitAltOption == null) {
            lfitAltOption = new ResizeStyle();
            lfitAltOption.setMode(ResizeStyle.LFIT_MODE);
            lfitAltOption.setWidth(ImageSizes.getLargeSize());
            lfitAltOption.setHeight(ImageSizes.getLargeSize());
        }
        return getProcessor().applyStyles(url, lfitAltOption, getQualityOption());
    }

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
        if (!TextUtils.isEmpty(url) && (url.endsWith(".gif") || url.endsWith(".GIF"))) {
            if (gifFormatOption == null) {
                gifFormatOption = new FormatStyle(FormatStyle.JPG);
            }
            return getProcessor().applyStyle(url, gifFormatOption);
        }
        return url;
    }
}
