/*
 * Helper routines for images on external storage: reading the EXIF rotation, decoding a
 * downsampled bitmap, rotating it and saving it as JPEG, plus file-name, camera-path and file-copy
 * helpers. fixImageOrientation and rotateImageToFile chain these steps in the order check storage,
 * read rotation, decode, rotate, save. rotateBitmap and saveBitmap both recycle the bitmap they
 * receive, so the caller cannot use it again afterwards.
 */
package com.talletia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talletia.ifun.base.utils.IoUtils;
import com.talletia.ifun.base.utils.Logger2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件操作工具类（SD卡状态、生成Bitmap、图片的旋转、存储与复制）
 */
public class ImageFileUtil
{
    private static final String TAG = "FileUtil";

    /**
     * 判断SD卡是否成功装载
     *
     * @return boolean
     */
    public static boolean isSdCardMounted()
    {
        boolean result = false;
        String status = Environment.getExternalStorageState();
        if (status
                .equals(Environment.MEDIA_MOUNTED))
        {
            result = true;
        }

        return result;
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees (90, 180 or 270). Every other
     * orientation, an empty path or a read error gives 0.
     */
    public static int getExifRotation(String filePath)
    {
        int resultRotation = 0;

        if (TextUtils.isEmpty(filePath))
        {
            return resultRotation;
        }


        try
        {
            ExifInterface exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                                    ExifInterface.ORIENTATION_NORMAL);


            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                {
                    resultRotation = 90;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180:
                {
                    resultRotation = 180;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270:
                {
                    resultRotation = 270;
                    break;
                }
                default:
                {
                    break;
                }
            }
        }

        catch (IOException e)
        {
            e.printStackTrace();
        }

        return resultRotation;
    }

    /**
     * Returns the input itself for multiples of 360, and null for a null input. Otherwise it
     * returns a rotated copy and recycles the input. If the copy runs out of memory, the input is
     * still recycled and null is returned.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotation)
    {
        Bitmap bmp = null;
        Matrix matrix = null;

        if (bitmap != null)
        {
            if (rotation == 0 || rotation % 360 == 0)
            {// 旋转角度为0时，可忽略
                return bitmap;
            }

            try
            {
                matrix = new Matrix();
                matrix.postRotate(rotation);
                bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
            }
            catch (OutOfMemoryError e)
            {
                e.printStackTrace();
            }

            if (!bitmap.isRecycled())
            {
                bitmap.recycle();
            }
        }

        return bmp;
    }

    /**
     * Decodes at half width and height in RGB_565, two bytes per pixel. A 4000x3000 photo becomes
     * 2000x1500, about 6 MB. After an OutOfMemoryError it retries at a quarter size (1000x750),
     * and returns null if that also fails.
     */
    public static Bitmap decodeSampledBitmap(String filePath) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(filePath)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            try {
                bitmap = BitmapFactory.decodeFile(filePath, options);
            }
            catch (OutOfMemoryError e) {
                Logger2.debug(TAG, "getBitmapFromFile,OutOfMemoryError");
                try {
                    options.inSampleSize = 4;
                    bitmap = BitmapFactory.decodeFile(filePath, options);
                }
                catch (OutOfMemoryError ee) {
                    Logger2.debug(TAG, "getBitmapFromFile,OutOfMemoryError options.inSampleSize = 2");
                    ee.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * Overwrites the file in place with a rotated, downsampled JPEG, and only when the EXIF data
     * shows a rotation.
     */
    public static void fixImageOrientation(String filePath) {
        if (isSdCardMounted()) {
            int rotation = getExifRotation(filePath);
            if (rotation % 360 != 0) {
                Bitmap bmp = decodeSampledBitmap(filePath);
                bmp = rotateBitmap(bmp, rotation);
                if (bmp != null) {
                    saveBitmap(bmp, filePath);
                }
            }
        }
    }

    @Nullable
    public static File rotateImageToFile(String filePath, String target) {
        if (isSdCardMounted()) {
            int rotation = getExifRotation(filePath);
            if (rotation % 360 != 0) {
                Bitmap bmp = decodeSampledBitmap(filePath);
                bmp = rotateBitmap(bmp, rotation);
                if (bmp != null) {
                    return saveBitmap(bmp,target);
                }
            }
        }

        return null;
    }

    /**
     * 保存图片到SD卡
     */
    public static File saveBitmap(Bitmap bitmap, String path)
    {
        File file = null;
        FileOutputStream outStream = null;
        BufferedOutputStream bos = null;

        if(bitmap != null && path != null)
        {
            file = new File(path);
            File parentFile = file.getParentFile();
            if (parentFile != null && !parentFile.exists())
            {
                parentFile.mkdirs();
            }

            if (!file.exists())
            {
                try {
                    file.createNewFile();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            try
            {
                outStream = new FileOutputStream(file);
                bos = new BufferedOutputStream(outStream);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();

            }
            catch (Exception e)
            {
                Logger2.debug(TAG,"saveBitmap,e=" + e.getMessage());
                e.printStackTrace();
            }
            finally
            {
                IoUtils.closeQuietly(outStream);
                IoUtils.closeQuietly(bos);

                if (bitmap != null && !bitmap.isRecycled())
                {
                    bitmap.recycle();
                }
            }
        }

        return file;
    }

    /**
     * Returns the text after the last '/', so "/sdcard/a.jpg" gives "a.jpg". A path with no slash,
     * a slash only at index 0 (such as "/a.jpg"), or a trailing slash gives "".
     */
    public static String getFileNameFromPath(String path)
    {
        String ret = "";

        if (TextUtils.isEmpty(path))
        {
            return ret;
        }

        int startPos =  path.lastIndexOf('/');

        int length = path.length();

        if (startPos > 0 && startPos < length)
        {
            ret = path.substring(startPos + 1, path.length());
        }

        return ret;
    }

    /**
     * Builds DCIM/Camera/<fileName>.jpg in public storage without creating it, and returns null
     * for an empty name.
     */
    public static File getCameraFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .getAbsolutePath() + File.separator + "Camera" +  File.separator +
                fileName + ".jpg");
    }

    /**
     * Copies in 1 KB chunks and replaces any existing target. It returns true only after every
     * byte has been written and flushed, and returns false for a missing source, a null target or
     * any error.
     */
    public static boolean copyFile(File srcFile, String target) {
        boolean ret = false;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        if (srcFile == null || !srcFile.exists() || target == null) {
            return false;
        }

        try {
            inputStream = new FileInputStream(srcFile);
            outputStream = new FileOutputStream(target);
            byte[] bytes = new byte[1024];
            int len = -1;
            while ((len = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, len);
            }
            outputStream.flush();
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }
}
