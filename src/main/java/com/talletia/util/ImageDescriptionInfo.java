package com.talletia.util;

import java.util.List;

/**
 * Images handed to the image viewer: URLs with their DIDL metadata (same index), the one to show
 * first, and whether they are local files.
 */
public class ImageDescriptionInfo {
    private int position;
    private final List<String> imageUrlList;
    private final List<String> metaData;
    private boolean local;

    public ImageDescriptionInfo(int position, List<String> imageUrlList, List<String> metaData) {
        this.position = position;
        this.imageUrlList = imageUrlList;
        this.metaData = metaData;
    }

    public List<String> getImageUrlList() {
        return imageUrlList;
    }

    public List<String> getMetaData() {
        return metaData;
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
