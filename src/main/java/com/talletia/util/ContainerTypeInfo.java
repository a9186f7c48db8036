package com.talletia.util;

import java.io.Serializable;

/**
 * A media-server container and its library type ("1" video, "2" audio, "3" image), passed to the
 * list screens as the "ContainerInfo" extra.
 */
public class ContainerTypeInfo implements Serializable {
    private final String containerId;
    private final String containerType;

    public ContainerTypeInfo(String containerId, String containerType) {
        this.containerId = containerId;
        this.containerType = containerType;
    }

    public String getContainerId() {
        return containerId;
    }

    public String getContainerType() {
        return containerType;
    }
}
