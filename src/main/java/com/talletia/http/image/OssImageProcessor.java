/*
 * Implements ImageProcessor by appending an x-oss-process query parameter to recognised
 * object-storage URLs. Both apply methods build the parameter value from STYLE_PREFIX followed by
 * each style's segment. appendStyle then attaches that value with the right separator. Any URL
 * that fails isOssUrl comes back unchanged.
 */
package com.talletia.http.image;

import android.text.TextUtils;

/**
 * 定义用于OSS图片服务的图片处理接口实现
 *
 */
public class OssImageProcessor implements ImageProcessor {

    public static final String STYLE_PREFIX = "x-oss-process=image";

    @Override
    public boolean isOssUrl(String url) {
        // Recognition is a plain substring test on a host suffix followed by a slash, so the
        // suffix also matches when it appears elsewhere in the URL, such as in a query string.
        return !TextUtils.isEmpty(url) &&
               (url.contains(".aliyuncs.com/"));
    }

    @Override
    public String applyStyle(String url, ImageStyle style) {
        if (isOssUrl(url) && !TextUtils.isEmpty(url) && (style != null)) {
            // A style whose segment is empty yields just STYLE_PREFIX, which appendStyle rejects,
            // so the URL is returned as is.
            return appendStyle(url, STYLE_PREFIX + style.toParamString());
        }
        return url;
    }

    @Override
    public String applyStyles(String url, ImageStyle... styles) {
        if (isOssUrl(url) && !TextUtils.isEmpty(url) && (styles != null) && (styles.length != 0)) {
            // 多个样式合并到同一个x-oss-process参数中，例如
            //      x-oss-process=image/resize,w_100/quality,q_50
            StringBuilder sb = new StringBuilder();
            sb.append(STYLE_PREFIX);
            for (ImageStyle style : styles) {
                // Null entries are skipped; if every style is null or empty, only the prefix
                // remains and the URL is returned unchanged.
                if (style != null) {
                    sb.append(style.toParamString());
                }
            }
            url = appendStyle(url, sb.toString());
        }
        return url;
    }

    /**
     * For a recognised URL ending in a.jpg the result is a.jpg?x-oss-process=...; a.jpg?v=1 gets
     * &x-oss-process=...; a URL already ending in ? or & gets the value with no extra separator.
     */
    private String appendStyle(String url, String style) {
        if (isOssUrl(url) && !TextUtils.isEmpty(url) &&
            !TextUtils.isEmpty(style) && !STYLE_PREFIX.equals(style)) {
            StringBuilder sb = new StringBuilder();
            sb.append(url);
            // 检查原始地址中是否已包含GET请求参数
            if (url.contains("?")) {
                // 如果地址结尾字符是“?”或“&”，不需要添加“&”
                if (!url.endsWith("?") && !url.endsWith("&")) {
                    sb.append("&");
                }
            } else {
                sb.append("?");
            }
            sb.append(style);
            return sb.toString();
        }
        return url;
    }
}
