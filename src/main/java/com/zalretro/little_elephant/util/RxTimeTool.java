package com.zalretro.little_elephant.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time formatting for the Now and History tabs.
 */
public class RxTimeTool {
    /**
     * Date, hours and minutes as one number, e.g. 2024-03-18 13:45 gives "202403181345";
     * HistoryFragment parses it with Long.parseLong to query the records of a time window, which
     * thus stays in order across midnight.
     */
    public static final String formatDate_HHMM = "yyyyMMddHHmm";
    /**
     * Chart axis label, e.g. "13:45".
     */
    public static final String formatDateTime_HHMM = "HH:mm";

    /**
     * Formats a time in milliseconds (local time zone) with a SimpleDateFormat pattern.
     */
    public static String milliseconds2String(long milliseconds, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(milliseconds));
    }

    /**
     * A duration in milliseconds as "H:mm" (hoursAndMinutes true), e.g. 3 h 5 min gives "3:05", or
     * as "H:mm:ss" otherwise. Hours are not limited to 24.
     */
    public static String generateTime(long time, boolean hoursAndMinutes) {
        long totalSeconds = time / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hoursAndMinutes) {
            return String.format(Locale.US, "%d:%02d", hours, minutes);
        }
        return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
    }
}
