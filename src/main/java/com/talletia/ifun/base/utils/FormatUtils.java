package com.talletia.ifun.base.utils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Number and text formatting.
 */
public class FormatUtils {

    /** bytes as "512B", "1.5KB", "2.3MB" or "1.1GB". */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", size, units[unit]);
    }

    /** Hex of the UTF-8 bytes of text. */
    public static String toHex(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** A UPnP duration "H:MM:SS[.fff]" as "MM:SS", or "H:MM:SS" from one hour on. */
    public static String formatDuration(String duration) {
        if (duration == null) {
            return "";
        }
        String[] parts = duration.split("\\.")[0].split(":");
        if (parts.length == 3 && Integer.parseInt(parts[0]) == 0) {
            return parts[1] + ":" + parts[2];
        }
        return duration.split("\\.")[0];
    }

    public static int parseIntOrDefault(String text, int defaultValue) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
