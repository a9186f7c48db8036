package com.talletia.imagepicker;

import android.support.annotation.DrawableRes;
import android.widget.ImageView;

/**
 * 图片显示
 *
 */
public interface ImageDisplay {
    /**
     * 显示图像，不使用默认的占位图片和出错图片。
     * @param imageView  imageview.
     * @param url image url to show.
     */
    void display(ImageView imageView, String url);

    /**
     * 显示图像，并指定默认的占位图片和出错图片。
     * @param imageView imageview.
     * @param url image url to show.
     * @param defaultRes 默认的占位图片和出错图片资源
     */
    void display(ImageView imageView, String url, @DrawableRes int defaultRes);

    /**
     * 显示图像，并指定默认的占位图片和出错图片。
     * @param imageView imageview.
     * @param url image url to show.
     * @param emptyRes 默认的占位图片。
     * @param failRes 默认的出错图片。
     */
    void display(ImageView imageView, String url, @DrawableRes int emptyRes, @DrawableRes int failRes);

    /**
     * 显示图像，并指定默认的占位图片和出错图片。
     * @param imageView imageview.
     * @param checkActualViewSize is ImageAware wrap imageview?
     * @param url image url to show.
     * @param emptyRes 默认的占位图片。
     * @param failRes 显示出错图片。
     */
    void display(ImageView imageView, boolean checkActualViewSize, String url, @DrawableRes int emptyRes, @DrawableRes int failRes);

    /**
     * 显示图像，并指定默认的图片尺寸，占位图片，显示出错图片
     * @param imageView image view
     * @param checkActualViewSize is ImageAware wrap imageview?
     * @param url image url to show.
     * @param emptyRes 默认的占位图片。
     * @param failRes 显示出错图片。
     */
    void display(ImageView imageView, boolean checkActualViewSize, String url, @DrawableRes int emptyRes,
                 @DrawableRes int failRes, int width, int height);

    /**
     * 显示图像，并指定默认的图片尺寸，加载时占位图片，加载失败占位图片和出错图片
     * @param imageView image view
     * @param checkActualViewSize is ImageAware wrap imageview?
     * @param url url
     * @param loadingRes 显示loading图片
     * @param emptyRes url为空时显示的图片
     * @param failRes 显示加载失败的目标图片
     * @param width size of width.
     * @param height size of height.
     */
    void display(ImageView imageView, boolean checkActualViewSize, String url, @DrawableRes final int loadingRes, @DrawableRes final int emptyRes,
                 @DrawableRes final int failRes, int width, int height);
}
