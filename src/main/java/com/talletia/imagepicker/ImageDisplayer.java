/*
 * Shows images from URLs in ImageViews through Universal Image Loader. Every display overload
 * fills in defaults and ends in the eight-argument version. That version keeps an ImageAware
 * wrapper and the last requested URL as tags on the view, builds options with memory and disk
 * caching and RGB_565 bitmaps, and asks the loader to display the image. An optional SizeProvider
 * turns the requested width and height into an ImageSize and a rewritten URL. When the URL is
 * rewritten, the rewritten one is loaded first and the original is loaded if that fails.
 */
package com.talletia.imagepicker;

import android.graphics.Bitmap;
import android.support.annotation.DrawableRes;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.talletia.http.image.ImageUrlBuilder;
import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.Logger2;

public class ImageDisplayer implements ImageDisplay {
    /**
     * Shared by every instance and set once, by the first constructor, to a square of the screen
     * width; a width of 1080 gives 1080x1080.
     */
    private static ImageSize defaultSize;

    public SizeProvider getSizeProvider() {
        return sizeProvider;
    }

    public void setSizeProvider(SizeProvider sizeProvider) {
        this.sizeProvider = sizeProvider;
    }

    /**
     * 创建实例
     */
    public ImageDisplayer() {
        if (defaultSize == null) {
            int defaultImageSize = CommonUtils.getScreenWidth(App.getApplication());
            defaultSize = new ImageSize(defaultImageSize, defaultImageSize);
        }
    }

    /**
     * When null, sizes and URLs pass through unchanged.
     */
    private SizeProvider sizeProvider;

    /**
     * 显示图像，不使用默认的占位图片和出错图片。
     * @param imageView imageview.
     * @param url image url to show.
     */
    @Override
    public void display(ImageView imageView, String url) {
        // Passes 0 for both resources, which the loader's options take as no drawable. The call
        // then goes through the overloads that add the default size and the fixed loading
        // drawable.
        display(imageView, url, 0, 0);
    }

    /**
     * 显示图像，并指定默认的占位图片和出错图片。
     * @param imageView imageview.
     * @param url image url to show.
     * @param defaultRes 默认的占位图片和出错图片资源
     */
    @Override
    public void display(ImageView imageView, String url, @DrawableRes int defaultRes) {
        // Unlike the other short overloads, this one also uses defaultRes as the loading image and
        // asks for size 0x0 instead of the default size.
        display(imageView, false, url, defaultRes, defaultRes, defaultRes, 0, 0);
    }

    /**
     * 显示图像，并指定默认的占位图片和出错图片。
     * @param imageView imageview.
     * @param url image url to show.
     * @param emptyRes 默认的占位图片。
     * @param failRes 默认的出错图片。
     */
    @Override
    public void display(ImageView imageView, String url, @DrawableRes int emptyRes, @DrawableRes int failRes) {
        display(imageView, false, url, emptyRes, failRes);
    }

    /**
     * 显示图像，并指定默认的占位图片和出错图片。
     * @param imageView imageview.
     * @param checkActualViewSize is ImageAware wrap imageview?
     * @param url image url to show.
     * @param emptyRes 默认的占位图片。
     * @param failRes 默认的出错图片。
     */
    @Override
    public void display(ImageView imageView, boolean checkActualViewSize, String url, @DrawableRes int emptyRes, @DrawableRes int failRes){
        // Fills in width and height from the shared screen-width default.
        display(imageView, checkActualViewSize, url, emptyRes, failRes, defaultSize.getWidth(), defaultSize.getHeight());
    }

    /**
     * 显示图像，并指定默认的图片尺寸和占位图片及出错图片
     */
    @Override
    public void display(ImageView imageView, boolean checkActualViewSize, String url, @DrawableRes final int emptyRes, @DrawableRes final int failRes,
                        int width, int height) {
        // On this path the loading placeholder is always ic_image_empty.
        display(imageView, checkActualViewSize, url, R.drawable.ic_image_empty, emptyRes, failRes, width, height);
    }

    /**
     * 显示图像，并指定默认的图片尺寸，加载时占位图片，加载失败占位图片和出错图片
     */
    @Override
    public void display(ImageView imageView, boolean checkActualViewSize, final String url, @DrawableRes final int loadingRes, @DrawableRes final int emptyRes,
                        @DrawableRes final int failRes, int width, int height) {
        if (imageView == null) {
            return;
        }
        // The wrapper is created once per view and then reused, so checkActualViewSize only
        // matters on the first call for that view.
        ImageAware imageAware = (ImageAware) imageView.getTag(R.string.default_imageloader_imageaware);
        if (imageAware == null) {
            imageAware = new ImageViewAware(imageView, checkActualViewSize);
            imageView.setTag(R.string.default_imageloader_imageaware, imageAware);
        }
        final ImageAware aware = imageAware;
        final ImageSize size = createImageSize(width, height);
        final String builtUrl = buildUrl(url, size);
        final DisplayImageOptions.Builder options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(emptyRes)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnFail(failRes)
                .considerExifParams(true)
                .cacheInMemory(true)
                .cacheOnDisk(true);
        // The loading placeholder is set only when the view's previous URL differs, so showing the
        // same URL again does not flash it. The comparison uses the original URL, not the
        // rewritten one.
        String lastUrl = (String) imageView.getTag(R.string.default_imageloader_url);
        if (lastUrl == null || !lastUrl.equals(url)) {
            options.showImageOnLoading(loadingRes);
        }
        imageView.setTag(R.string.default_imageloader_url, url);
        try {
           // Equal URLs mean no rewriting happened, and the load uses the computed size directly;
           // a rewritten or null URL takes the second branch.
           if (url != null && url.equals(builtUrl)) {
                ImageLoader.getInstance().displayImage(builtUrl, aware, options.build(), size, null, null);
            } else {
                Logger2.debug("ossImage",  builtUrl);
                // The rewritten URL is requested at the default size. If that fails, the listener
                // reloads the original url with the computed size and a fresh options object built
                // from the same builder.
                ImageLoader.getInstance().displayImage(builtUrl, aware, options.build(), defaultSize, new ImageLoadingAdapter() {
                    @Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        //如果加载oss大图服务出错，直接加载原图。
                        Logger2.debug("ossImage",  imageUri + "加载失败，不使用oss图片服务");
                        ImageLoader.getInstance().displayImage(url, aware, options.build(), size, null, null);
                    }
                }, null);
            }
        } catch (OutOfMemoryError e) {
            // When memory runs out, the memory cache is emptied and a collection is requested;
            // this request is not retried.
            ImageLoader.getInstance().clearMemoryCache();
            System.gc();
        }
    }

    private ImageSize createImageSize(int width, int height) {
        return sizeProvider != null ? sizeProvider.getImageSize(width, height) : new ImageSize(width, height);
    }

    private String buildUrl(String url, ImageSize size) {
        return sizeProvider != null ? sizeProvider.buildUrl(url, size) : url;
    }

    /**
     * Empty listener, so that the anonymous subclass above only has to override onLoadingFailed.
     */
    class ImageLoadingAdapter implements ImageLoadingListener {

        @Override
        public void onLoadingStarted(String s, View view) {

        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {

        }

        @Override
        public void onLoadingCancelled(String s, View view) {

        }
    }

    /**
     * The result of getImageSize is passed to buildUrl of the same provider, which lets an
     * implementation recognise it by identity.
     */
    public interface SizeProvider {

        ImageSize getImageSize(int width, int height);

        String buildUrl(String url, ImageSize size);

    }

    /**
     * 缺省尺寸提供者
     *
     */
    public static class DefaultSizeProvider implements SizeProvider {
        /**
         * Static fields filled from ImageSizes by the first DefaultSizeProvider constructor, so
         * all instances share the same three objects.
         */
        private static ImageSize thumbSize;
        private static ImageSize middleSize;
        private static ImageSize largeSize;

        public DefaultSizeProvider() {
            if (thumbSize == null) {
                thumbSize = new ImageSize(ImageSizes.getLargeSize(), ImageSizes.getLargeSize());
            }
            if (middleSize == null) {
                middleSize = new ImageSize(ImageSizes.getMiddleSize(), ImageSizes.getMiddleSize());
            }
            if (largeSize == null) {
                largeSize = new ImageSize(ImageSizes.getThumbSize(), ImageSizes.getThumbSize());
            }
        }

        @Override
        public ImageSize getImageSize(int width, int height) {
            ImageSize imageSize;
            // && binds tighter than ||, so any non-positive dimension selects thumbSize. A request
            // that matches none of the cached sizes, such as 123x456, gets a new ImageSize.
            if (width <= 0 || height <= 0 || width == thumbSize.getWidth() && height == thumbSize.getHeight()) {
                imageSize = thumbSize;
            } else if (width == largeSize.getWidth() && height == largeSize.getHeight()) {
                imageSize = largeSize;
            } else if (width == middleSize.getWidth() && height == middleSize.getHeight()) {
                imageSize = middleSize;
            } else {
                imageSize = new ImageSize(width, height);
            }
            return imageSize;
        }

        @Override
        public String buildUrl(String url, ImageSize size) {
            String outUrl;
            // This compares identity, so only the cached instances that getImageSize returns pick
            // a preset resize. An equal but separate ImageSize falls through to resizeTo with its
            // own width and height.
            if (size == thumbSize) {
                outUrl = ImageUrlBuilder.resizeLfitAlt(url);
            } else if (size == middleSize) {
                outUrl = ImageUrlBuilder.resizeLfit(url);
            } else if (size == largeSize) {
                outUrl = ImageUrlBuilder.resizeMfit(url);
            } else {
                outUrl = ImageUrlBuilder.resizeTo(url, size.getWidth(), size.getHeight());
            }
            return outUrl;
        }
    }
}
