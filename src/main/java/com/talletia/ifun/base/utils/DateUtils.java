package com.talletia.ifun.base.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting of the app: server times are "yyyy-MM-dd HH:mm:ss".
 */
public class DateUtils {
    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    private static final long MINUTE = 60 * 1000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    public static String formatNow(String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date());
    }

    /** The day of millis as "yyyy-MM-dd". */
    public static String formatDate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(millis));
    }

    /** Parses time with pattern (null: DATE_TIME_FORMAT's); 0 when it cannot be parsed. */
    public static long parseTime(String time, String pattern) {
        try {
            return new SimpleDateFormat(pattern == null ? DATE_TIME_FORMAT.toPattern() : pattern, Locale.CHINA)
                    .parse(time).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    /** "刚刚", "N分钟前", "N小时前", "N天前" within a week, else the date. */
    public static String getRelativeTime(long millis) {
        long diff = System.currentTimeMillis() - millis;
        if (diff < MINUTE) {
            return "刚刚";
        } else if (diff < HOUR) {
            return diff / MINUTE + "分钟前";
        } else if (diff < DAY) {
            return diff / HOUR + "小时前";
        } else if (diff < 7 * DAY) {
            return diff / DAY + "天前";
        }
        return formatDate(millis);
    }
}
