/*
 * Converts between half-width ASCII and full-width forms using one fixed offset for '!' through
 * '~', with the space handled as a separate case. The string methods return null for null input,
 * and the char methods return an int that the caller must cast.
 */
package com.talletia.util;

/**
 * 半角/全角转换工具类
 *
 */
public class WidthConverter {
    static final char FIRST_ASCII = 0X21; // '!'
    static final char LAST_ASCII = 0X7E; // '~'
    static final char FULL_FIRST = 0XFF01; // FULL WIDTH of '!'
    static final char FULL_LAST = 0XFF5E; // FULL WIDTH of '~'
    /**
     * The offset is 0xFF01 - 0x21 = 0xFEE0, so 'A' (0x41) maps to 0xFF21 and back.
     */
    static final int WIDTH_OFFSET = FULL_FIRST - FIRST_ASCII; // offset
    static final char FULL_SPACE = 0X3000; // FULL WIDTH of blank
    static final char SPACE = 0X20;

    /**
     *
     * 将字符串中的半角字符转换成全角字符
     *
     * @param src 要转换的字符串
     */
    public static String toFullWidth(String src) {
        if (src != null) {
            StringBuilder res = new StringBuilder(src.length());
            char[] srcArray = src.toCharArray();
            for (int i = 0; i < srcArray.length; ++i) {
                // A space lies outside the 0x21 to 0x7E range and its full-width form 0x3000 does
                // not follow the offset, so it is tested first.
                if (srcArray[i] == SPACE) {
                    res.append(FULL_SPACE);
                } else if (srcArray[i] >= FIRST_ASCII && srcArray[i] <= LAST_ASCII) {
                    // 是半角的ASCII码
                    res.append((char) (srcArray[i] + WIDTH_OFFSET));
                } else {
                    res.append(srcArray[i]);
                }
            }
            src = res.toString();
        }
        return src;
    }

    /**
     *
     * 将单个字符转换成全角字符
     */
    public static int toFullWidthChar(char src) {
        int res = src;
        // Unlike toFullWidth, a space is returned unchanged as 0x20 rather than 0x3000.
        if (src != SPACE && src >= FIRST_ASCII && src <= LAST_ASCII) {
            res = src + WIDTH_OFFSET;
        }
        return res;
    }

    /**
     *
     * 将字符串中的全角字符转换成半角字符
     *
     * @param src 要转换的字符串
     */
    public static String toHalfWidth(String src) {
        if (src != null) {
            StringBuilder res = new StringBuilder(src.length());
            char[] srcArray = src.toCharArray();
            for (int i = 0; i < src.length(); ++i) {
                // Inverse mapping: 0xFF21 - 0xFEE0 gives 0x41 ('A'); the ideographic space 0x3000
                // becomes an ordinary space.
                if (srcArray[i] >= FULL_FIRST && srcArray[i] <= FULL_LAST) {
                    // 是全角字符
                    res.append((char) (srcArray[i] - WIDTH_OFFSET));
                } else if (srcArray[i] == FULL_SPACE) {
                    res.append(SPACE);
                } else {
                    res.append(srcArray[i]);
                }
            }
            src = res.toString();
        }
        return src;
    }

    /**
     *
     * 将单个字符转换成半角字符
     */
    public static int toHalfWidthChar(char src) {
        int res = src;
        // Characters outside the full-width range and not 0x3000 come back unchanged.
        if (src >= FULL_FIRST && src <= FULL_LAST) {
            res = src - WIDTH_OFFSET;
        } else if (src == FULL_SPACE) {
            res = SPACE;
        }
        return res;
    }
}
