package com.talletia.util;

import android.content.Context;

import java.util.regex.Pattern;

/**
 * Text checks and conversions of the app.
 */
public class StringUtils {
    private static final Pattern EMOTICON_TAG = Pattern.compile("\\[@[0-9]+\\]");
    private static final String[] CONSTELLATIONS = {"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
            "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};
    private static final int[] CONSTELLATION_START_DAYS = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};

    /** A mainland mobile number: 11 digits starting with 1. */
    public static boolean isValidPhone(String phone) {
        return phone != null && phone.matches("1[0-9]{10}");
    }

    /** A password of 6 to 16 letters and digits. */
    public static boolean isValidUsername(String text) {
        return text != null && text.matches("[A-Za-z0-9]{6,16}");
    }

    public static boolean isDigits(String text) {
        return text != null && text.matches("[0-9]+");
    }

    /** "女" for a female gender value ("女", "f", "female"), else "男". */
    public static String normalizeGender(String gender) {
        String g = gender == null ? "" : gender.trim().toLowerCase();
        return g.equals("女") || g.equals("f") || g.equals("female") ? "女" : "男";
    }

    /** The star sign of a "yyyy-MM-dd" birthday, or "" when it cannot be read. */
    public static String getConstellation(Context context, String birthday) {
        String[] parts = birthday == null ? new String[0] : birthday.split("-");
        if (parts.length < 3 || !isDigits(parts[1]) || !isDigits(parts[2])) {
            return "";
        }
        int month = Integer.parseInt(parts[1]), day = Integer.parseInt(parts[2]);
        if (month < 1 || month > 12) {
            return "";
        }
        return day < CONSTELLATION_START_DAYS[month - 1] ? CONSTELLATIONS[month - 1] : CONSTELLATIONS[month];
    }

    /** Whether text holds an emoticon code such as "[@012]". */
    public static boolean containsEmoticonTag(String text) {
        return text != null && EMOTICON_TAG.matcher(text).find();
    }

    /** text with its emoticon codes replaced by the emoji they stand for. */
    public static CharSequence insertEmoticons(Context context, CharSequence text, float textSize) {
        return text == null ? null : EmojiMapper.replaceEmojiCodes(text.toString());
    }
}
