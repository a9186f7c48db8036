package com.talletia.http.filter;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Stream of a downloaded text file: init() drops a leading UTF-8 byte order mark, so the saved
 * file starts with the text itself.
 */
public class CharsetInputStream extends PushbackInputStream {
    private final String charset;

    public CharsetInputStream(InputStream in, String charset) {
        super(in, 3);
        this.charset = charset;
    }

    public void init() throws IOException {
        if (!"utf-8".equalsIgnoreCase(charset)) return;
        byte[] head = new byte[3];
        int n = 0, r;
        while (n < 3 && (r = read(head, n, 3 - n)) != -1) n += r;
        boolean bom = n == 3 && (head[0] & 0xff) == 0xEF && (head[1] & 0xff) == 0xBB && (head[2] & 0xff) == 0xBF;
        if (!bom && n > 0) unread(head, 0, n);
    }
}
