/*
 * Provides one process-wide image displayer, created lazily with a default size provider, plus
 * static shortcuts that load a URL into an ImageView. Every shortcut ends in a single display call
 * on that shared instance. They differ only in which drawables fill the three drawable slots and
 * in the requested width and height.
 */
package com.talletia.imagepicker;

import android.support.annotation.DrawableRes;
import android.widget.ImageView;

/**
 * 图片加载工具类
 */
public class ImageLoader2 {

    private static volatile ImageDisplay instance;
    /**
     * Double-checked locking: the volatile field lets the unsynchronized first read see a fully
     * built displayer, and the second check inside the lock stops two threads from each creating
     * one.
     */
    public static ImageDisplay getInstance() {
        if(instance == null) {
            synchronized (ImageLoader2.class) {
                if(instance == null) {
                    ImageDisplayer displayer = new ImageDisplayer();
                    // The size provider is set before the displayer is stored in the field, so no
                    // caller can get an instance without one.
                    displayer.setSizeProvider(new ImageDisplayer.DefaultSizeProvider());
                    instance = displayer;
                }
            }
        }
        return instance;
    }

    public static void load(ImageView imageView, String url, @DrawableRes int errorRes) {
        loadWithSizes(imageView,url,errorRes,ImageSizes.getMiddleSize(),ImageSizes.getMiddleSize());
    }

    public static void loadAvatar(ImageView imageView, String url, @DrawableRes int errorRes) {
        loadWithSizes(imageView,url,errorRes,ImageSizes.getLargeSize(),ImageSizes.getLargeSize());
    }

    public static void loadThumbnail(ImageView imageView, String url, @DrawableRes int errorRes) {
        loadWithSizes(imageView,url,errorRes,ImageSizes.getThumbSize(),ImageSizes.getThumbSize());
    }

    /**
     * The same error drawable fills all three drawable slots, so the loading, empty and failed
     * states look alike.
     */
    public static void loadWithSizes(ImageView imageView, String url, @DrawableRes int errorRes, int width, int height) {
        getInstance().display(imageView,false,url,errorRes,errorRes,errorRes,width,height);
    }

    /**
     * The placeholder fills both of the first two slots. In the order loadWithOptions uses
     * (placeholder, empty, error), an empty URL therefore also shows the placeholder.
     */
    public static void loadWithPlaceholder(ImageView imageView, String url, @DrawableRes int placeholder, @DrawableRes int errorRes,int width, int height) {
        getInstance().display(imageView,false,url,placeholder,placeholder,errorRes,width,height);
    }

    public static void loadWithOptions(ImageView imageView, String url, @DrawableRes int placeholder, @DrawableRes int errorRes, @DrawableRes int emptyRes, int width, int height) {
        getInstance().display(imageView,false,url,placeholder,emptyRes,errorRes,width,height);
    }
}
