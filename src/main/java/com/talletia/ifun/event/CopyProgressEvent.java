package com.talletia.ifun.event;

/**
 * Copying the file at path to the USB disk reached progress percent.
 */
public class CopyProgressEvent {
    public final String path;
    public final int progress;

    public CopyProgressEvent(String path, int progress) {
        this.path = path;
        this.progress = progress;
    }
}
