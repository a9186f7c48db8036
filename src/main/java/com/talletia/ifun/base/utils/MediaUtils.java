/*
 * Reads metadata from a local path or a URL through MediaMetadataRetriever. Each method creates
 * its own retriever and releases it in a finally block.
 */
package com.talletia.ifun.base.utils;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;

public class MediaUtils {

    /**
     * 获取视频时长:返回毫秒，可在此基础上添加秒逻辑类
     *
     * @param videoPath 视频文件路径
     */
    public static String getDuration(String videoPath) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // Any path starting with "http", which includes https, uses the URL overload with an
            // empty header map. Everything else is treated as a file path.
            if (videoPath.startsWith("http")) {
                mmr.setDataSource(videoPath, new HashMap<String, String>());
            } else {
                mmr.setDataSource(videoPath);
            }
            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration is a millisecond count as a string. A missing value or any exception
            // gives "0", so callers can always parse a number.
            if (TextUtils.isEmpty(duration)) {
                duration = "0";
            }
            return duration;
        } catch (Exception e) {
            return "0";
        } finally {
            try {
                mmr.release();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Exceptions from reading are swallowed, so the mime type stays null on failure. Only an
     * IOException from release reaches the caller.
     */
    public static String getMetadata(String videoPath) throws IOException {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        String mimeType = null;
        try {
            if (videoPath.startsWith("http")) {
                mmr.setDataSource(videoPath, new HashMap<String, String>());
            } else {
                mmr.setDataSource(videoPath);
            }
            mimeType = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        } catch (Exception e) {
        } finally {
            mmr.release();
        }
        return mimeType;
    }
}
