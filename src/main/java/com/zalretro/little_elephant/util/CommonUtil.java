package com.zalretro.little_elephant.util;

import android.app.ActivityManager;
import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Number formatting and byte packing shared by the screens and the command entities.
 */
public class CommonUtil {
    private static final Pattern NUMERIC = Pattern.compile("-?\\d+(\\.\\d+)?");

    /**
     * Big-endian 4 bytes: 0x0102FFFD gives {01, 02, FF, FD}. Callers keep the last two (16-bit
     * checksums) or the last one (8-bit checksums).
     */
    public static byte[] intToByteArray(int value) {
        return new byte[]{
                (byte) (value >> 24),
                (byte) (value >> 16),
                (byte) (value >> 8),
                (byte) value};
    }

    /**
     * Big-endian low 16 bits: 0x1234 gives {0x12, 0x34}; [1] is the low byte.
     */
    public static byte[] charToByteArray(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * Rounds half-up to the given number of decimals and keeps trailing zeros, always with a '.'
     * separator: formatFloat(3.456f, 2) gives "3.46", formatFloat(12f, 0) gives "12".
     */
    public static String formatFloat(float value, int decimals) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return String.valueOf(value);
        }
        return new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Same as formatFloat for a double; the text can be given to Float.parseFloat.
     */
    public static String formatDouble(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }
        return new BigDecimal(Double.toString(value)).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Rounds half-up to the given number of decimals.
     */
    public static float doubleToFloat(double value, int decimals) {
        return Float.parseFloat(formatDouble(value, decimals));
    }

    /**
     * True for an optionally negative decimal number written with '.', such as "12" or "-3.5";
     * false for "3,5" or text.
     */
    public static boolean isNumeric(String str) {
        return str != null && NUMERIC.matcher(str).matches();
    }

    /**
     * True when a service with this class name is running in any process.
     */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service != null && className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
