package com.zalretro.little_elephant.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date text for log lines.
 */
public class DateUtils {

    /**
     * The current local time as "yyyy-MM-dd HH:mm:ss" with English digits, e.g.
     * "2024-03-05 14:07:09".
     */
    public static String getDateEN() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }
}
