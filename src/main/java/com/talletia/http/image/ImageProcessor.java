package com.talletia.http.image;

/**
 * 定义图片处理接口
 *
 */
public interface ImageProcessor {

    /**
     * 返回给定地址是否为云OSS地址
     *
     * @param url 待检查URL
     * @return 是否为云OSS地址
     */
    boolean isOssUrl(String url);

    /**
     * 应用图片处理样式
     *
     * @param url   图片处理前原始地址
     * @param style 图片处理参数
     * @return 经过处理后的新地址
     */
    String applyStyle(String url, ImageStyle style);

    /**
     * 应用多个叠加的图片处理样式，
     * 例如同时应用调整大小和调整质量样式
     *
     * @param url    图片处理前原始地址
     * @param styles 图片处理参数集合
     * @return 经过处理后的新地址
     */
    String applyStyles(String url, ImageStyle... styles);
}
