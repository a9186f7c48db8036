package com.talletia.util;

/**
 * One playable item of an AvInfo list: its URI, display name and DIDL metadata.
 */
public class AvDescriptionInfo {
    private final String uri;
    private final String name;
    private final String metaData;

    public AvDescriptionInfo(String uri, String name, String metaData, String protocolInfo, String duration, int size) {
        this.uri = uri;
        this.name = name;
        this.metaData = metaData;
    }

    public String getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public String getMetaData() {
        return metaData;
    }
}
