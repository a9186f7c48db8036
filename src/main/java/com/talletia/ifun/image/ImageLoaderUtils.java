/*
 * Wraps the shared Universal Image Loader instance to fetch remote images into its disk cache and
 * then show them from the cached file in subsampling image views. Remote loads go through
 * loadImage with a listener; on completion the listener looks the URI up in the disk cache, skips
 * names ending in "tmp", unpacks LZ4-packed files in place when the image-size label marks them,
 * and hands the local path to one of the local-display methods. Those methods attach an event
 * listener to the view that either swaps in an error resource or reports to an ImageLoadCallback.
 * Every remote-load entry point first warns when cache storage runs low, and the timed ones send
 * uncached download durations to analytics.
 */
package com.talletia.ifun.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.analytics.MobclickAgent;
import com.talletia.http.image.ImageUrlBuilder;
import com.talletia.http.image.QualityStyle;
import com.talletia.http.image.ResizeStyle;
import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.BitmapUtils;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.FormatUtils;
import com.talletia.ifun.base.utils.IoUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.base.utils.statistics.StatisticsHelper;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.view.ImageDetailView;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.talletia.ifun.view.subscaleview.SubsamplingScaleImageView;
import com.talletia.imagepicker.ImageLoader2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

public class ImageLoaderUtils {
    /**
     * One loader instance shared by every method; the load entry points return early when it is
     * null.
     */
    private static ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Created lazily by buildOssUrl on its first call, then reused for every later URL, as is
     * resizeStyle below.
     */
    private static QualityStyle qualityStyle;
    private static ResizeStyle resizeStyle;

    /**
     * 上报下载耗时
     */
    private static void reportDownloadTime(boolean cached, long costTime, String imageSize, boolean isDlna) {
        // Only fresh downloads are reported; callers capture the cached flag before the request,
        // so a hit means the time measured a cache read.
        if (!cached) {
            Map<String, String> value = new HashMap();
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(2);
            // Milliseconds become seconds with at most two decimals in the default locale's
            // format, e.g. 1234 ms gives 1.234, shown as "1.23".
            String totalTimeStr = nf.format((float) costTime / 1000f);
            // Callers pass imageSize == null as this flag, so loads without a size label are filed
            // under the Dlna key and the rest under Remote.
            if (isDlna) {
                value.put("Dlna", "downloadTime: " + totalTimeStr + "s, imageSize: " + imageSize);
            } else {
                value.put("Remote", "downloadTime: " + totalTimeStr + "s, imageSize: " + imageSize);
            }
            MobclickAgent.onEvent(App.getApplication(), "image_download_time", value);
        }
    }

    /**
     * Rewrites a URL through the image processor with the lfit resize mode bounded at 4096 by 4096
     * and a relative quality of 80.
     */
    public static String buildOssUrl(String url) {
        // Both styles are built only on the first call; later calls reuse the same objects.
        if (qualityStyle == null) {
            qualityStyle = new QualityStyle();
            qualityStyle.setRelativeQuality(80);
        }
        if (resizeStyle == null) {
            resizeStyle = new ResizeStyle();
            resizeStyle.setMode("lfit");
            resizeStyle.setWidth(4096);
            resizeStyle.setHeight(4096);
        }
        String resultUrl = ImageUrlBuilder.getProcessor().applyStyles(url, resizeStyle, qualityStyle);
        Logger2.debug("ImageDetailView ossImage", resultUrl);
        return resultUrl;
    }

    /**
     * 显示详情图片
     */
    public static void displayDetailImage(ImageDetailView imageView, String imageUrl, DisplayImageOptions options, int reqWidth, int reqHeight) {
        // Without a view, no request is made and no storage warning is shown.
        if (imageView == null || imageLoader == null) {
            return;
        }
        checkStorageSpace();
        // One object serves as both loading and progress listener; it keeps the original URL for
        // building thumbnail URLs, while the loader's callbacks receive the processed URL.
        DetailImageListener imageListener = new DetailImageListener(imageView, imageUrl, reqWidth, reqHeight);
        String resultUrl = buildOssUrl(imageUrl);
        // The request is not bound to a view by the loader; the listener decides what the detail
        // view shows.
        imageLoader.loadImage(resultUrl, null, options, imageListener, imageListener);
    }

    /**
     * 图片加载完成后，从磁盘缓存文件显示
     */
    public static void displayImageWithListener(final SubsamplingScaleImageView imageView, String url, DisplayImageOptions options, final int placeholdId, final int faildId) {
        if (imageLoader == null){
            return;
        }
        checkStorageSpace();
        // The decoded bitmap is not used; on completion the image is shown from its disk cache
        // file through loadImageWithPlaceholder.
        imageLoader.loadImage(url, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                imageView.setImage(ImageSource.resource(faildId));
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                DiskCache diskCache = imageLoader.getDiskCache();
                // When the cache has no file for the URI, the view is left unchanged.
                File file = diskCache.get(imageUri);
                if (file != null && file.exists()) {
                    loadImageWithPlaceholder(imageView, file.getAbsolutePath(), placeholdId, faildId);
                }

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * Maps a fail type to a user-facing message; a null reason yields an empty string, and UNKNOWN
     * or any unlisted type falls to the default text.
     */
    public static String getErrorMessage(FailReason failReason) {
        String message = "";
        if (failReason != null) {
            switch (failReason.getType()) {
                case NETWORK_DENIED:
                    message = "网络拒绝，换个姿势试一下吧" + "~~";
                    break;
                case IO_ERROR:
                    message = "网络传输错误，换个姿势试一下吧" + "~~";
                    break;
                case DECODING_ERROR:
                    message = "图片解码错误，重试一下吧" + "~~";
                    break;

                case OUT_OF_MEMORY:
                    message = "内存不够用了，该清理存储空间啦" + "~~";
                    break;
                case UNKNOWN:
                default:
                    message = "未知错误";
                    break;
            }
        }
        return message;
    }

    /**
     * 图片加载并返回
     */
    public static void loadImageWithCallback(final String url,final String imageSize, final ImageLoadCallback callback) {
        // Returns without calling the callback at all when the loader is missing.
        if (imageLoader == null) {
            return;
        }
        checkStorageSpace();
        // Start time and cache state are taken before loadImage, so the reported duration covers
        // the whole request and the flag reflects the state before this download.
        final long begin = SystemClock.elapsedRealtime();
        final boolean hasCached = isImageCached(url);
        // Disk caching is forced on because success is reported as the path of the cached file,
        // not as the bitmap.
        DisplayImageOptions displayImageOptions =
                new DisplayImageOptions.Builder()
                        .cacheOnDisk(true)
                        .build();
        imageLoader.loadImage(url, displayImageOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (callback != null) {
                    callback.onFailure(getErrorMessage(failReason));
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                long end = SystemClock.elapsedRealtime();
                DiskCache diskCache = imageLoader.getDiskCache();
                File file = diskCache.get(imageUri);
                // Stays "-1" when the cache has no file, so the report is still sent.
                String sizeStr = "-1";
                if (file != null) {
                    long size = file.length();
                    sizeStr = FormatUtils.formatFileSize(size);
                }
                ImageLoaderUtils.reportDownloadTime(hasCached, end - begin, sizeStr, imageSize == null);
                /**
                 * 压缩格式的缓存文件需先在本地解压替换
                 */
                if (file != null && file.exists() && !file.getName().endsWith("tmp")) {
                    // Decompression finishes before onSuccess, so the path handed out already
                    // holds unpacked data; if it throws, the original file is left in place.
                    if (isCompressedName(imageSize)) {
                        decompressLz4File(file.getAbsolutePath(), getZipVersion(imageSize));
                    }
                    if (callback != null) {
                        callback.onSuccess(file.getAbsolutePath());
                    }
                } else {
                    if (callback != null) {
                        // A null message here, unlike the failure path, which passes text from
                        // getErrorMessage.
                        callback.onFailure(null);
                    }
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * 加载图片并统计下载耗时，完成后从磁盘缓存文件显示
     */
    public static void loadImageWithStats(final SubsamplingScaleImageView imageView, final String url,
                                          final String imageSize,
                                          DisplayImageOptions options, final int errorResId, final ImageLoadCallback callback) {
        // Shows a remote image in a subsampling view through its disk cache file, reporting start,
        // percentage progress and outcome to the callback, and sending uncached download times and
        // each failure to statistics.
        if (imageLoader == null) {
            return;
        }
        // Checked before the request so a file downloaded by this call is not counted as cached.
        final boolean hasCached = isImageCached(url);
        final long begin = SystemClock.elapsedRealtime();
        checkStorageSpace();

        imageLoader.loadImage(url, null, options,new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                callback.onStart();
                Logger2.debug("onLoadingStarted imageUri:" + imageUri, "");
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Logger2.debug("zyf", "onLoadingFailed imageUri:" + imageUri + ", " + failReason.getType());
                // Each failure counts one imageShowError event; the fail type name is also
                // recorded as an exception when present.
                StatisticsHelper.onEventWithCount(App.getApplication(),
                        "imageShowError",
                        "统计图片显示错误次数", 1);
                if (failReason != null && failReason.getType() != null && failReason.getType().name() != null) {
                    StatisticsHelper.recordException(App.getApplication(), new Throwable(failReason.getType().name()));
                }
                // A failed load may still leave a usable file in the disk cache; if so it is shown
                // as on success, otherwise the callback gets the mapped message and the view the
                // error resource.
                DiskCache diskCache = imageLoader.getDiskCache();
                File file = diskCache.get(imageUri);

                /**
                 * 压缩格式的缓存文件需先在本地解压替换
                 */
                if (file != null && file.exists() && !file.getName().endsWith("tmp")) {
                    if (isCompressedName(imageSize)) {
                        decompressLz4File(file.getAbsolutePath(), getZipVersion(imageSize));
                    }
                    loadImageWithErrorCallback(imageView, file.getAbsolutePath(), errorResId, callback);
                } else {
                    if (callback != null) {
                        callback.onFailure(getErrorMessage(failReason));
                    }
                    imageView.setImage(ImageSource.resource(errorResId));
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Logger2.debug("onLoadingComplete imageUri:" + imageUri, "  curtime:" + SystemClock.currentThreadTimeMillis());
                long end = SystemClock.elapsedRealtime();
                DiskCache diskCache = imageLoader.getDiskCache();
                File file = diskCache.get(imageUri);
                String sizeStr = "-1";
                if (file != null) {
                    long size = file.length();
                    sizeStr = FormatUtils.formatFileSize(size);
                }
                ImageLoaderUtils.reportDownloadTime(hasCached, end - begin, sizeStr, imageSize == null);

                // Same path as the failure handler: unpack if the size label marks LZ4, then
                // display from disk and let the view's events drive the callback.
                if (file != null && file.exists() && !file.getName().endsWith("tmp")) {
                    if (isCompressedName(imageSize)) {
                        decompressLz4File(file.getAbsolutePath(), getZipVersion(imageSize));
                    }
                    loadImageWithErrorCallback(imageView, file.getAbsolutePath(), errorResId, callback);
                } else {
                    Logger2.debug("onLoadingComplete imageUri:" + imageUri, ",temp file is null");
                    // Without a usable cache file the decoded bitmap is the fallback; a null
                    // bitmap leaves nothing to show, so only failure is reported.
                    if (loadedImage == null) {
                        if (callback != null) {
                            callback.onFailure("图片加载错误~~");
                        }
                    } else {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                        if (imageView != null) {
                            // Clears a listener an earlier loadImageWithErrorCallback may have set
                            // on this view, so its callbacks do not fire for this bitmap.
                            imageView.setOnImageEventListener(null);
                            imageView.setImage(ImageSource.bitmap(loadedImage));
                        }
                    }
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger2.debug("onLoadingCancelled imageUri:" + imageUri, "  curtime:" + SystemClock.currentThreadTimeMillis());
            }
        },new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                try {
                    // The formatter rounds to a whole percent, e.g. 1 of 3 bytes gives 33.33,
                    // formatted as "33". Any exception, such as parsing the non-numeric text a
                    // zero total produces, is caught and that update is dropped.
                    NumberFormat nf = NumberFormat.getInstance();
                    nf.setMaximumFractionDigits(0);
                    String progress = nf.format(((float) current / (float) total) * 100);
                    callback.onProgress(imageUri, Integer.parseInt(progress));
                } catch (Exception e) {


                }

            }
        });


    }


    /**
     * 从本地加载图片显示
     */
    public static void loadImageWithErrorCallback(final SubsamplingScaleImageView imageView, final String imagePath, final int errorResId, final ImageLoadCallback callback) {
        // Only strings not starting with "http" are treated as local paths; anything else is
        // reported as an invalid URL instead of being displayed.
        if (imagePath != null && !imagePath.startsWith("http")) {
            imageView.setImage(ImageSource.uri(imagePath));
            // onImageLoaded reports success with a null path; each error event reports a fixed
            // message, and image or tile errors also swap in the error resource, while a preview
            // error does not.
            imageView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
                @Override
                public void onReady() {

                }

                @Override
                public void onImageLoaded() {
                    callback.onSuccess(null);

                }

                @Override
                public void onPreviewLoadError(Exception e) {
                    callback.onFailure("图片加载错误~~");
                }

                @Override
                public void onImageLoadError(Exception e) {
                    callback.onFailure("图片加载错误~~");
                    imageView.setImage(ImageSource.resource(errorResId));
                }

                @Override
                public void onTileLoadError(Exception e) {
                    callback.onFailure("图片加载错误~~");
                    imageView.setImage(ImageSource.resource(errorResId));
                }

                @Override
                public void onPreviewReleased() {

                }
            });
        } else {
            callback.onFailure("图片Url不合法~~");
        }
    }

    /**
     * 本地图片加载，优先显示占位图，后续加载完成后继续显示本地图；如果本地图加载失败，则显示失败图片
     */
    public static void loadImageWithPlaceholder(final SubsamplingScaleImageView imageView, final String imagePath,final int placeholdId, final int errorResId) {
        // Null or http-prefixed paths are ignored silently, with no error image, unlike
        // loadImageWithErrorCallback, which reports them.
        if (imagePath != null && !imagePath.startsWith("http")) {
            // Reading the size first lets the view get explicit dimensions along with a
            // placeholder preview; if the size is unknown or not positive, the image is set alone
            // with no placeholder.
            int[] imageSize = BitmapUtils.getImageSize(imagePath);
            int width = 0;
            int height = 0;
            if (imageSize != null && imageSize.length == 2) {
                 width = imageSize[0];
                 height = imageSize[1];
            }
            if (width > 0 && height > 0) {
                // The placeholder resource is decoded to a bitmap because it is passed as the
                // preview source.
                Bitmap bitmap = BitmapFactory.decodeResource(App.getApplication().getResources(), placeholdId);
                imageView.setImage(ImageSource.uri(imagePath).dimensions(width, height), ImageSource.bitmap(bitmap));
            } else {
                imageView.setImage(ImageSource.uri(imagePath));
            }
            imageView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
                @Override
                public void onReady() {

                }

                @Override
                public void onImageLoaded() {

                }

                @Override
                public void onPreviewLoadError(Exception e) {
                }

                @Override
                public void onImageLoadError(Exception e) {
                    imageView.setImage(ImageSource.resource(errorResId));
                }

                @Override
                public void onTileLoadError(Exception e) {
                    imageView.setImage(ImageSource.resource(errorResId));
                }

                @Override
                public void onPreviewReleased() {
                }
            });
        }
    }


    /**
     * 本地图片加载，如果本地图加载失败，则显示失败图片
     */
    public static void loadImageWithFallback(final SubsamplingScaleImageView imageView, final String imagePath, final int errorResId) {
        // Like loadImageWithPlaceholder without the size lookup or preview: a local path is set
        // directly, image or tile errors replace it with the error resource, and other paths are
        // ignored.
        if (imagePath != null && !imagePath.startsWith("http")) {
            imageView.setImage(ImageSource.uri(imagePath));
            imageView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
                @Override
                public void onReady() {

                }

                @Override
                public void onImageLoaded() {
                    Log.i("zyf", "onImageLoaded");
                }

                @Override
                public void onPreviewLoadError(Exception e) {
                }

                @Override
                public void onImageLoadError(Exception e) {
                    imageView.setImage(ImageSource.resource(errorResId));
                }

                @Override
                public void onTileLoadError(Exception e) {
                    imageView.setImage(ImageSource.resource(errorResId));
                }

                @Override
                public void onPreviewReleased() {
                }
            });
        }
    }

    /**
     * 判断图片是否已经缓存到本地
     */
    public static boolean isImageCached(String url) {
        // True only when the cache exists and holds an existing file for this URL; no "tmp" name
        // or compression check is made here.
        DiskCache diskCache = imageLoader.getDiskCache();
        if (diskCache != null) {
            File file = diskCache.get(url);
            if (file != null && file.exists()) {
                return true;
            }
        }
        return false;
    }


    /**
     * 获取网络图片对应的本地缓存路径，不存在时返回null
     */
    public static String getCachedImagePath(String url, String imageSize) {
        // Besides finding the path, this unpacks an LZ4 file in place when imageSize carries the
        // compressed label, so the returned path is ready to decode; null comes back when the
        // cache is missing, the file is absent or its name ends in "tmp".
        DiskCache diskCache = imageLoader.getDiskCache();
        String imagePath = null;
        File file = null;
        if (diskCache == null) {
            Logger2.debug("getImagePathInDiskCache1", "diskCache == null");
        } else {
            file = diskCache.get(url);
            if (file != null && file.exists() && !file.getName().endsWith("tmp")) {
                imagePath = file.getAbsolutePath();
                if (isCompressedName(imageSize)) {
                    decompressLz4File(imagePath, getZipVersion(imageSize));
                }
            } else {
                Logger2.debug("getImagePathInDiskCache2", "url:" + url + " 对应文件不存在");
            }
        }
        return imagePath;
    }

    /**
     * Accepts a label whose text from the last "tui" onward is "tui", digits, then "zip", e.g.
     * "big_tui2048zip" is true while "tuizip" is false. Without "tui", lastIndexOf gives -1,
     * substring throws, and the catch returns false.
     */
    public static boolean isCompressedName(String origName){
        if (origName == null || origName.isEmpty() || !origName.endsWith("zip")){
            return false;
        }
        try {
            int start = origName.lastIndexOf("tui");
            String extension = origName.substring(start);
            if (extension.matches("tui[0-9]+zip$")) return true;
        }catch (Exception e){
            return false;
        }
        return false;
    }

    /**
     * Extracts the digits between the last "tui" and the last "zip" as the decompressed length,
     * e.g. "big_tui2048zip" gives 2048. A label isCompressedName rejects gives 0, as does a digit
     * run too large for an int, whose NumberFormatException is caught.
     */
    public static int getZipVersion(String origName){
        if (origName == null || origName.isEmpty() || !origName.endsWith("zip")){
            return 0;
        }
        try{
            int start = origName.lastIndexOf("tui");
            if (origName.substring(start).matches("tui[0-9]+zip$")){
                int end = origName.lastIndexOf("zip");
                String version = origName.substring(start + "tui".length(),end);
                return Integer.valueOf(version);
            }
        }catch (Exception e){
            return 0;
        }
        return 0;
    }

    /**
     * Replaces the file at filePath with its LZ4 block decompression of exactly dstLength bytes:
     * the whole file is read into memory and decompressed into a buffer of that size, which is
     * written to filePath plus "tmp" and then renamed over the deleted original.
     */
    public static void decompressLz4File(String filePath, int dstLength){
        File file = new File(filePath);
        FileInputStream fis = null;
        FileOutputStream fos = null;
        long begintime = System.currentTimeMillis();
        File tmpFile = new File(filePath + "tmp");
        try {
            long srcLength = file.length();
            // LZ4 块解压后的长度不会超过压缩数据长度的 255 倍
            if (dstLength <= 0 || srcLength <= 0 || srcLength > Integer.MAX_VALUE
                    || dstLength > srcLength * 255L) {
                // E.g. a 4000-byte file accepts a dstLength up to 1020000; a zero or negative
                // length, an empty file or one longer than an int can index returns with the file
                // untouched.
                return;
            }
            LZ4FastDecompressor decompressor = LZ4Factory.fastestInstance().fastDecompressor();
            fis = new FileInputStream(file);
            // A temp file left by an earlier attempt is removed first so createNewFile can
            // succeed; if creation still fails, the method returns and the original is kept.
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            if (tmpFile.createNewFile()) {
                fos = new FileOutputStream(tmpFile);
            } else {
                return;
            }
            byte[] buf = new byte[(int) srcLength];
            byte[] dstBuf = new byte[dstLength];
            fis.read(buf);
            // The fast decompressor works from the exact output length, so the length taken from
            // the size label must match the packed data.
            decompressor.decompress(buf, 0, dstBuf, 0, dstLength);
            fos.write(dstBuf);
            fos.flush();
            // The original is deleted only after the output is written and flushed, so an
            // exception before this point leaves it intact and the catch removes the partial temp
            // file.
            file.delete();
            tmpFile.renameTo(file);
            long usedtime = System.currentTimeMillis();
            Logger2.debug("zyf"," unzip " + file.length() + " " + dstLength + " time " + (usedtime - begintime));
        }catch (Exception e){
            if(tmpFile.exists()){
                tmpFile.delete();
            }
            e.printStackTrace();
        }catch (OutOfMemoryError e){
            ToastDialogs.showWhiteToast(App.getApplication(),"哇哦，内存不够用了，您可以少发一些大图片");
            if(tmpFile.exists()){
                tmpFile.delete();
            }
        }finally {
            try {
                IoUtils.closeQuietly(fis);
                IoUtils.closeQuietly(fos);
            }catch (Exception e){
            }
        }
    }

    /**
     * 检查存储空间，
     * 不足时，需要通知用户
     */
    public static void checkStorageSpace() {
        // Measured on the loader's cache directory; 50 MB or less shows the warning toast, but the
        // load still goes ahead.
        long size = CommonUtils.getAvailableSpaceMb(StorageUtils.getCacheDirectory(App.getApplication()).getAbsolutePath());
        if (size <= 50) {
            ToastDialogs.showShortToast("存储空间不足,部分功能可能无法使用,请腾出空间!");

        }
    }

    /**
     * Drives an ImageDetailView for displayDetailImage: it shows a cached thumbnail preview and
     * progress while the full image downloads, then displays the full image from its disk cache
     * file. The view is held weakly so a pending request does not keep it alive, and each callback
     * does nothing once the view has been collected.
     */
    private static class DetailImageListener implements ImageLoadingListener, ImageLoadingProgressListener {
        private WeakReference<ImageDetailView> viewRef;
        private String imageUri;
        private int reqWidth;
        private int reqHeight;

        public DetailImageListener(ImageDetailView view, String imageUri, int reqWidth, int reqHeight) {
            viewRef = new WeakReference<>(view);
            this.imageUri = imageUri;
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            ImageDetailView detailView = viewRef.get();
            if (detailView != null) {
                // The tag records which processed URL the view now belongs to; later callbacks
                // compare against it and ignore results for a view that has since started another
                // load.
                detailView.setTag(imageUri);
                DiskCache diskCache = imageLoader.getDiskCache();
                File file = diskCache.get(imageUri);
                // A cache entry for the full image means no preview is needed; otherwise progress
                // shows and a cached thumbnail is looked for.
                if (file != null) {
                    detailView.getPreViewImageView().setVisibility(View.GONE);
                } else {
                    detailView.setProgressVisible(true);
                    detailView.getPreViewImageView().setVisibility(View.VISIBLE);

                    /**
                     * 判断缩略图是否在缓存中，在则显示;主要用于重新加载时，预览图立马显示
                     */
                    String altUrl = ImageUrlBuilder.resizeLfitAlt(this.imageUri);
                    // Thumbnail variants are tried in the order alt, lfit, mfit, each built from
                    // the original URL, and the first found in the disk cache is loaded into the
                    // preview view; if none is cached, nothing is loaded into it.
                    if (imageLoader.getDiskCache().get(altUrl) != null) {
                        ImageLoader2.loadAvatar(detailView.getPreViewImageView(), this.imageUri, R.drawable.img_faild_transparent_photo);
                    } else {
                        String lfitUrl = ImageUrlBuilder.resizeLfit(this.imageUri);
                        if (imageLoader.getDiskCache().get(lfitUrl) != null) {
                            ImageLoader2.load(detailView.getPreViewImageView(), this.imageUri, R.drawable.img_faild_transparent_photo);
                        } else {
                            String mfitUrl = ImageUrlBuilder.resizeMfit(this.imageUri);
                            if (imageLoader.getDiskCache().get(mfitUrl) != null) {
                                ImageLoader2.loadThumbnail(detailView.getPreViewImageView(), this.imageUri, R.drawable.img_faild_transparent_photo);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            ImageDetailView detailView = viewRef.get();
            if (detailView != null && imageUri.equals((String) detailView.getTag())) {
                detailView.setProgressVisible(false);
                detailView.getPreViewImageView().setVisibility(View.GONE);
                detailView.getImageView().setImage(ImageSource.resource(reqHeight));
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            ImageDetailView detailView = viewRef.get();
            if (detailView != null && imageUri.equals((String) detailView.getTag())) {
                detailView.setProgressVisible(false);
                DiskCache diskCache = imageLoader.getDiskCache();
                // Without a cache file the toast warns about storage, and the decoded bitmap goes
                // into the preview view instead.
                File file = diskCache.get(imageUri);
                if (file != null && file.exists()) {
                    loadImageWithPlaceholder(detailView.getImageView(), file.getAbsolutePath(), reqWidth, reqHeight);
                } else {
                    ToastDialogs.showShortToast("存储空间不足,部分功能可能无法使用,请腾出空间!");
                    if (loadedImage != null) {
                        detailView.getPreViewImageView().setImageBitmap(loadedImage);
                    }
                }
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            ImageDetailView detailView = viewRef.get();
            // Cancellation only hides progress; the preview is left as it was.
            if (detailView != null && imageUri.equals((String) detailView.getTag())) {
                detailView.setProgressVisible(false);
            }
        }

        @Override
        public void onProgressUpdate(String imageUri, View view, int current, int total) {
            ImageDetailView detailView = viewRef.get();
            if (detailView != null && imageUri.equals((String) detailView.getTag())) {
                if (!detailView.isProgressVisible()) {
                    detailView.setProgressVisible(true);
                }
                // Integer percentage, e.g. 512 of 2048 gives 25; multiplying before dividing keeps
                // the precision that integer division would otherwise lose.
                detailView.setProgress(current * 100 / total);
            }
        }
    }
}
