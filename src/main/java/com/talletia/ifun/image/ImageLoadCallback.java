package com.talletia.ifun.image;

public interface ImageLoadCallback {
    /**
     * 加载开始
     */
    void onStart();

    /**
     * 加载成功
     *
     * @param imagePath 本地存储的文件路径
     */
    void onSuccess(String imagePath);

    /**
     * 加载进度（百分比）
     */
    void onProgress(String image, int i);

    /**
     * 加载失败
     *
     * @param msg 失败的原因，主要给用户显示
     */
    void onFailure(String msg);
}
