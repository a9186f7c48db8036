/*
 * Loads thumbnails for media paths into ImageViews: a cache hit is shown at once, and a miss
 * starts a background task. That task opens the source with MediaMetadataRetriever, asks the
 * subclass's extractFrame for a frame, scales it to 200x200 and caches it under the path.
 * Subclasses supply extractFrame, getScheme and the placeholder. The paused flag makes pending
 * tasks skip both the work and the UI update. A result is applied only when the ImageView's tag
 * still equals the path, so a view whose tag is unset or reused for another path is left as it
 * was.
 */
package com.talletia.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.talletia.ifun.base.utils.Logger2;

import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 异步加载视频/音频缩略图时，调用 showThumb() 方法时先根据传入的文件路径查找缓存中的Bitmap
 * 没有就在 showThumb()中异步执行 extractFrame() 获取缩略图
 */
public abstract class MediaThumbLoader {
    /**
     * Checked when a task starts and again when it delivers; a task already past the first check
     * still finishes and caches its bitmap.
     */
    private boolean paused;
    /**
     * Keyed by the raw path string; entries are added only by the background task through
     * cacheBitmap.
     */
    private LruCache<String, Bitmap> bitmapCache;
    //是否本地文件
    private boolean isLocalFile;

    public abstract String getScheme();

    /**
     * 显示占位图
     */
    public abstract void showPlaceholder(ImageView imageView);

    public MediaThumbLoader() {
        Logger2.debug("MediaThumbLoader2", "MediaThumbLoader2初始化");
        bitmapCache = BitmapCache.getInstance().getCache();
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    private Bitmap getCachedBitmap(String path) {
        return bitmapCache.get(path);
    }

    public void showThumb(String path, boolean localFile, ImageView imageView) {
        Logger2.debug("MediaThumbLoader2", "MediaThumbLoader2 showThumbByAsynctack");
        // Tasks copy this field when they are created, so each uses the flag from its own call.
        isLocalFile = localFile;
        Bitmap bitmap = getCachedBitmap(path);
        // 缓存中不存在Bitmap对象，提交异步加载生成缩略图的任务
        if (bitmap == null) {
            ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            //线程池未被关闭且有空闲线程
            if ( !threadPoolExecutor.isShutdown() && threadPoolExecutor.getActiveCount() < threadPoolExecutor.getMaximumPoolSize()) {
                new ThumbLoadTask(imageView, path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
            }

        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    private void cacheBitmap(String path, Bitmap bitmap) {
        // The first bitmap stored for a path wins; a later one for the same path is not put in the
        // cache.
        if (getCachedBitmap(path) == null) {
            bitmapCache.put(path, bitmap);
        }
    }

    private Bitmap retrieveFrame(String path, boolean isLocalFile) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            /**
             * Setting Data Source for Video
             * */
            if ((Build.VERSION.SDK_INT >= 14) && (!isLocalFile)) {
                retriever.setDataSource(path, new HashMap<String, String>());//设置网络视频URL
            } else {
                retriever.setDataSource(path);//设置本地视频文件路径
            }
            bitmap = extractFrame(retriever);
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            try {
                // Released in finally so the retriever's native resources are freed on both
                // success and failure.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public abstract Bitmap extractFrame(MediaMetadataRetriever retriever);

    /**
     * 创建缩略图
     *
     * @param path
     * @param isLocalFile 文件是否存在本地
     * @param width       缩略图宽度
     * @param height      缩略图高度
     */
    private Bitmap createThumbnail(String path, boolean isLocalFile, int width, int height) {
        Bitmap bitmap = retrieveFrame(path, isLocalFile);
        if (bitmap != null) {
            /**
             * 创建一个缩略图
             */
            return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        // Reached only when no frame was obtained, so this returns null.
        return bitmap;
    }

    /**
     * 创建缩略图的异步任务
     */
    class ThumbLoadTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView imageView;
        private String path;
        /**
         * Initialised when the task is constructed, which fixes the local-file flag before a later
         * showThumb call can change the shared field.
         */
        private final boolean localFile = isLocalFile;

        public ThumbLoadTask(ImageView imageView, String path) {
            this.imageView = imageView;
            this.path = path;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            if (paused) {
                return null;
            }
            Bitmap bitmap = createThumbnail(params[0], localFile, 200, 200);
            //保证一个视频只创建一个bitmap
            if (getCachedBitmap(params[0]) == null) {
                if (bitmap != null) {
                    cacheBitmap(path, bitmap);
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {// 运行在UI线程中，根据ImageView的tag来更新UI
            if (!paused) {
                // Guards against recycled views: if the view now shows a different path, or has no
                // tag, the result is discarded.
                if (imageView.getTag() != null && imageView.getTag().equals(path)) {
                    if (result != null) {
                        imageView.setImageBitmap(result);
                    } else {
                        showPlaceholder(imageView);
                    }
                }
            }
        }
    }

}
