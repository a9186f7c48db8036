package com.talletia.imagepicker;

import android.content.Context;

import com.talletia.imagepicker.modal.ImageBucket;
import com.talletia.imagepicker.modal.ImageModal;

import java.util.List;

/**
 * 图像选择器
 *
 */

public interface ImagePicker {
    /**
     * 选中监听器
     */
    interface SelectionListener {
        void onSelectionChanged(List<ImageModal> images);
    }


    /**
     * 图像加载监听器
     */
    interface LoadListener {
        void onLoaded(List<ImageModal> images);
    }

    /**
     * 确认事件监听器
     */
    interface ConfirmListener {
        void onConfirm(List<ImageModal> images);
    }

    /**
     * 加载所有的图片
     */
    void loadAll(Context context);

    /**
     * 加载指定专辑的图片
     *
     * @param albumName 专辑名称
     * @param listener  加载监听器
     */
    void loadAlbum(String albumName, LoadListener listener);

    /**
     * 选择图片
     * @param image image to select.
     * @param index image index.
     */
    boolean selectImage(ImageModal image, int index);

    /**
     * 取消选择图片
     *
     * @param image 图片模型
     */
    boolean deselectImage(ImageModal image);

    boolean isSelected(ImageModal image);

    /**
     * 获取图片在选择列表中的索引
     *
     * @param image 图片模型
     * @return 索引值
     */
    int indexOfImage(ImageModal image);

    /**
     * 获取选择的图片
     *
     * @return 选择的图片
     */
    List<ImageModal> getSelectedImages();

    /**
     * 获取选中的图片个数
     *
     * @return 选中的图片个数
     */
    int getSelectedCount();

    /**
     * 获取专辑列表
     *
     * @return 专辑列表
     */
    List<ImageBucket> getAlbums();

    /**
     * 清除所有的选择
     */
    void clearSelection();

    /**
     * 设置选中监听器
     *
     * @param listener 选中监听器
     */
    void setSelectionListener(SelectionListener listener);

    /**
     * 设置确认监听器
     */
    void setConfirmListener(ConfirmListener listener);

    /**
     * 设置预览监听器
     */
    void setPreviewListener(ConfirmListener listener);

    /**
     * 刷新图片列表
     */
    void refresh();

    /**
     * 释放资源
     */
    void release();

    int getMaxCount();

    void setMaxCount(int maxCount);
}
