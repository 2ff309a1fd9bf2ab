// Stand-in for the Telink OTA library's Arrays helper (library not served): hex formatting of
// bytes.
package com.telink.ota.util;

public final class Arrays {

    private Arrays() {
    }

    /** Each byte as two upper-case hex digits, joined by separator ("01:A2:FF"); "" for null. */
    public static String bytesToHexString(byte[] array, String separator) {
        if (array == null) {
            return "";
        }
        String sep = separator == null ? "" : separator;
        StringBuilder sb = new StringBuilder(array.length * (2 + sep.length()));
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(String.format("%02X", array[i] & 0xFF));
        }
        return sb.toString();
    }
}
