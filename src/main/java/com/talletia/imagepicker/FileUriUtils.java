package com.talletia.imagepicker;

import android.text.TextUtils;

public class FileUriUtils {

    private static final String FILE_PREFIX = "file://";

    public static String addFilePrefix(String path) {
        // 路径为空不处理
        if(!TextUtils.isEmpty(path) && !path.startsWith(FILE_PREFIX)) {
            path = FILE_PREFIX + path;
        }

        return path;
    }

    public static String removeFilePrefix(String path) {
        // 路径为空不处理
        if(!TextUtils.isEmpty(path) && path.startsWith(FILE_PREFIX)) {
            path = path.replace(FILE_PREFIX, "");
        }

        return path;
    }
}
