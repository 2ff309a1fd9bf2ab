// Stand-in for FastBle's HexUtil (library not served): hex text to bytes.
package com.clj.fastble.utils;

public class HexUtil {

    /**
     * "DDA50300FFFD77" (either case) to its bytes, two digits per byte; a trailing odd digit is
     * ignored. Returns null for null or empty text.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.isEmpty()) {
            return null;
        }
        String hex = hexString.trim().toUpperCase();
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }
}
