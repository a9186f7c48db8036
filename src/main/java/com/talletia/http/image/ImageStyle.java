package com.talletia.http.image;

import android.support.annotation.NonNull;

/**
 * 定义图片处理参数接口
 *
 */
public interface ImageStyle {

    /**
     * 根据当前具体的图片处理参数返回一个对应的uri参数字符串，
     * 通常为 "/resize,w_800,h_800,limit_0" 这种形式的途径字符串
     *
     * @return 参数字符串，无参数时返回空字符串
     */
    @NonNull
    String toParamString();
}
