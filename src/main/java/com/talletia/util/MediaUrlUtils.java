package com.talletia.util;

import android.text.TextUtils;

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

    /** Minimal DIDL-Lite metadata: one item with the title and the DIDL class of the media type. */
    public static String getUpnpClass(PushHistoryBean.MediaType mediaType, String title) {
        String cls = mediaType == PushHistoryBean.MediaType.IMAGE ? "object.item.imageItem"
                : mediaType == PushHistoryBean.MediaType.AUDIO ? "object.item.audioItem" : "object.item.videoItem";
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
                + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item><dc:title>" + TextUtils.htmlEncode(String.valueOf(title))
                + "</dc:title><upnp:class>" + cls + "</upnp:class></item></DIDL-Lite>";
    }
}
