package com.talletia.util;

import com.talletia.ifun.data.local.sqlite.beans.PushHistoryBean;
import com.talletia.server.MediaServerManager;

import java.util.Map;

/**
 * Maps a pushed file between its path and its key on the phone's media HTTP server.
 */
public class MediaUrlUtils {

    private static Map<String, String> pathMap(PushHistoryBean.MediaType mediaType) {
        MediaServerManager m = MediaServerManager.getInstance();
        if (mediaType == PushHistoryBean.MediaType.IMAGE) return m.getImagePathMap();
        if (mediaType == PushHistoryBean.MediaType.AUDIO) return m.getAudioPathMap();
        return m.getVideoPathMap();
    }

    /** The server key of a local file, or null when the file is not served (or not local). */
    public static String resolveMediaUrl(PushHistoryBean.FromType fromType, PushHistoryBean.MediaType mediaType, String filePath) {
        if (fromType != PushHistoryBean.FromType.LOCAL_SOURCE || filePath == null) {
            return null;
        }
        for (Map.Entry<String, String> e : pathMap(mediaType).entrySet()) {
            if (filePath.equals(e.getValue())) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The file behind a server key, or null. */
    public static String getUrlForKey(PushHistoryBean.MediaType mediaType, String key) {
        return key == null ? null : pathMap(mediaType).get(key);
    }

    /** Minimal metadata naming the DIDL class of the media type. */
    public static String getUpnpClass(PushHistoryBean.MediaType mediaType) {
        String cls = mediaType == PushHistoryBean.MediaType.IMAGE ? "object.item.imageItem"
                : mediaType == PushHistoryBean.MediaType.AUDIO ? "object.item.audioItem" : "object.item.videoItem";
        return "<upnp:class>" + cls + "</upnp:class>";
    }
}
