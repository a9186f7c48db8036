/*
 * Static helpers that delete files and directory trees, sum the byte size of a tree, and cut a
 * file name out of a slash-separated path. The delete and size methods walk subdirectories by
 * recursing on the entries from File.listFiles.
 */
package com.talletia.ifun.base.utils;

import java.io.File;

/**
 * 文件删除等处理
 */
public class FileUtil {
    public static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory == null) {
            return;
        }
        if (fileOrDirectory.isDirectory()) {
            File[] childFiles = fileOrDirectory.listFiles();
            for (int i = 0; i < childFiles.length; i++) {
                if (childFiles[i].isDirectory()) {
                    deleteRecursively(childFiles[i]);
                } else {
                    childFiles[i].delete();
                }
            }
        } else {
            fileOrDirectory.delete();
        }

    }


    /**
     * Returns -1 when delFile does not exist, and 1 otherwise. The boolean results of the
     * individual delete calls are not checked.
     */
    public static int deleteAll(File delFile) {
        if (!delFile.exists()) {
            return -1;
        }

        File[] allFiles = delFile.listFiles();
        // listFiles returns null for a plain file, so length becomes 0 and only delFile itself is
        // deleted.
        int length = allFiles == null ? 0 : allFiles.length;

        for (int i = 0; i < length; i++) {
            if (allFiles[i].isDirectory()) {
                // The subdirectory is emptied by the recursive call before its own delete, because
                // File.delete fails on a directory that still has entries.
                deleteAll(allFiles[i]);
                allFiles[i].delete();
            } else {
                allFiles[i].delete();
            }
        }
        delFile.delete();
        return 1;
    }


    /**
     * 递归获取文件夹大小 * @param file File实例 * @return long,单位为字节
     */
    public static long getFolderSize(File file) {
        long size = 0;
        // A missing path gives 0, and so does a plain file, because listFiles returns null for it.
        // Only the children of a directory are summed.
        if (file.exists()) {
            File[] fileList = file.listFiles();
            if (fileList != null) {
                for (File child : fileList) {
                    if (child.isDirectory()) {
                        size = size + getFolderSize(child);
                    } else {
                        size = size + child.length();
                    }
                }
            }
        }
        return size;
    }

    /* 取路径中不带后缀的文件名 */
    public static String getFileNameNoSuffix(String fileName) {
        String noSuffixName = "";
        try {
            // Example: for "a/b/c.tar.gz" the slash index is 3 and the last dot is at 9, so
            // substring(4, 9) gives "c.tar". With no slash, the start index is -1 and the name
            // begins at 0.
            int appLogoImgstartIndex = fileName.lastIndexOf("/");
            int appLogoImgendIndex = fileName.lastIndexOf(".");
            // A dot that sits before the last slash, as in "dir.v1/file", is not an extension, so
            // the name runs to the end of the string and gives "file".
            if (appLogoImgendIndex < 0 || appLogoImgendIndex < appLogoImgstartIndex) {
                appLogoImgendIndex = fileName.length();
            }
            noSuffixName = fileName.substring(appLogoImgstartIndex + 1, appLogoImgendIndex);
        } catch (Exception e) {
            e.printStackTrace();
            CrashUtils.reportError("FileUtil getFileNameNotSuffix exception " + e.getMessage());
        }
        return noSuffixName;
    }

    public static String getFileNameFromPath(String filePath) {
        String fileName = filePath;
        // The check is > 0, so a slash only at index 0, as in "/name", leaves the path unchanged.
        // "dir/a.png" gives "a.png".
        if (filePath != null && filePath.lastIndexOf('/') > 0) {
            fileName = filePath.substring(filePath.lastIndexOf('/') + 1, filePath.length());
        }
        return fileName;
    }
}
