package com.talletia.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * 图片缓存管理
 *
 */
public class BitmapCache {
    private LruCache<String, Bitmap> cache;

    private static class SingletonHolder {
		private static BitmapCache instance = new BitmapCache();
	}

    public static BitmapCache getInstance() {
        return SingletonHolder.instance;
    }

    private BitmapCache() {
        // Getting max memory allowed in the device
        final int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // Calculate the cache size equal to 1/20th of the available memory
        final int cacheSize = maxMemory / 20;
        cache = new LruCache<String, Bitmap>(cacheSize) {
            // 然后需要重载下面的sizeOf()方法来测量每个bitmap的大小
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size is measured in bytes rather than number of items.
                return byteCountOf(key, bitmap);
            }

            protected int byteCountOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    public LruCache getCache() {
        return cache;
    }

    /**
     * 清空缓存信息
     */
    public void clearCache() {
        if (cache != null) {
            cache.evictAll();
        }
    }
}
