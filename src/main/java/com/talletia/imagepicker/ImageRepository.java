package com.talletia.imagepicker;

import android.content.Context;

import com.talletia.imagepicker.modal.ImageBucket;
import com.talletia.imagepicker.modal.ImageModal;

import java.util.List;

public interface ImageRepository {
    /**
     * 加载图片列表，并通过回调返回图片列表
     * @param context context.
     * @param callback 加载完成的回调
     */
    void loadImages(Context context, LoadCallback callback);

    /**
     * 获取专辑列表，尚未加载时先扫描
     * @param context context.
     * @return 专辑列表，无法扫描时为null
     */
    List<ImageBucket> getAlbums(Context context);

    /**
     * 获取图片列表，尚未加载时先扫描
     * @param context context.
     * @return 图片列表，无法扫描时为null
     */
    List<ImageModal> getImages(Context context);

    /**
     * 查找专辑
     * @param albumName 专辑名称
     * @return 找到的专辑，没有找到时为null
     */
    ImageBucket findAlbum(String albumName);

    /**
     * 清除所有的图片和专辑
     */
    void clear();

    /**
     * onError receives the thrown exception together with its message, which may be null.
     */
    interface LoadCallback {
        void onLoaded(List<ImageBucket> albums, List<ImageModal> images);

        void onError(Throwable e, String message);
    }
}
