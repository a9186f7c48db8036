/*
 * Asks Android's media scanner to index one file so it appears in the media store.
 */
package com.talletia.util;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Adds a saved file to the media store.
 */
public class MediaScanner {
    private final Context context;
    private final File file;

    public MediaScanner(Context context, File file) {
        this.context = context;
        this.file = file;
    }

    public void scan() {
        // A null MIME type lets the scanner work it out from the file extension; no completion
        // callback is given.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
