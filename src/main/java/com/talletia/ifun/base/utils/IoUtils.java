package com.talletia.ifun.base.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public class IoUtils {

    /** Closes c, ignoring null and any error. */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
