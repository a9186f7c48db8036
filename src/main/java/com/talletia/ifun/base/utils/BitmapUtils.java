package com.talletia.ifun.base.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Bitmap sizes and subsampled decoding.
 */
public class BitmapUtils {

    /** {width, height} of the image file, read without decoding it. */
    public static int[] getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeFile(path, options);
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
        return decodeFile(path, options);
    }

    /** Decodes the file from a stream of its bytes; null when the file cannot be read. */
    private static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            return null;
        }
    }
}
