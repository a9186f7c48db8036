package com.talletia.ifun.base.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Bitmap sizes and subsampled decoding.
 */
public class BitmapUtils {

    /** {width, height} of the image file, read without decoding it. */
    public static int[] getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    public static int[] getImageSize(File file) {
        return getImageSize(file.getAbsolutePath());
    }

    /** {width, height} of a drawable resource. */
    public static int[] getResourceImageSize(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * Decodes the file subsampled: the calculator gets the image size as first/second and gives
     * the sample size. Null when the file cannot be decoded.
     */
    public static Bitmap decodeFileSampled(String path, Calculator calculator) {
        int[] size = getImageSize(path);
        calculator.setFirst(size[0]);
        calculator.setSecond(size[1]);
        calculator.compute();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calculator.getResult();
        return BitmapFactory.decodeFile(path, options);
    }
}
