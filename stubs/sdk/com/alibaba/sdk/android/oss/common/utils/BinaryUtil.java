// Stand-in for the Alibaba OSS SDK's digest helper (com.alibaba.sdk.android.oss.common.utils.BinaryUtil).
package com.alibaba.sdk.android.oss.common.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class BinaryUtil {
    public static String calculateBase64Md5(byte[] data) {
        return Base64.getEncoder().encodeToString(md5().digest(data));
    }

    public static String calculateBase64Md5(String filePath) throws IOException {
        MessageDigest md = md5();
        try (InputStream in = new FileInputStream(filePath)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
        }
        return Base64.getEncoder().encodeToString(md.digest());
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
