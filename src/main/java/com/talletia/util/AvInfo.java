package com.talletia.util;

import java.util.List;

/**
 * A media list handed to a player: its type tag ("video-item-", "audio-item-", "image-item-" ...),
 * the items, which one to start with, and whether they are local files.
 */
public class AvInfo {
    private final String mediaType;
    private List<AvDescriptionInfo> avDescriptionInfoList;
    private int position;
    private boolean local;

    public AvInfo(String mediaType) {
        this.mediaType = mediaType;
    }

    public AvInfo(String mediaType, List<AvDescriptionInfo> avDescriptionInfoList) {
        this.mediaType = mediaType;
        this.avDescriptionInfoList = avDescriptionInfoList;
    }

    public String getMediaType() {
        return mediaType;
    }

    public List<AvDescriptionInfo> getAvDescriptionInfoList() {
        return avDescriptionInfoList;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isLocal() {
        return local;
    }

    public void setIsLocal(boolean local) {
        this.local = local;
    }
}
