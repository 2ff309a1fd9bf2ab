package com.zalretro.little_elephant.util;

import java.util.Locale;

/**
 * Hex text and big-endian byte conversions for the BLE frames.
 */
public class HexConvert {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case byte pairs separated by single spaces, no trailing space: {0x0A, 0xFF} gives
     * "0A FF". Only the first len bytes are used.
     */
    public static String byte2HexStr(byte[] b, int len) {
        StringBuilder sb = new StringBuilder(len * 3);
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            appendHex(sb, b[i]);
        }
        return sb.toString();
    }

    /**
     * Two upper-case hex digits: 0x0A gives "0A".
     */
    public static String byte2HexStr(byte b) {
        StringBuilder sb = new StringBuilder(2);
        appendHex(sb, b);
        return sb.toString();
    }

    /**
     * Upper-case hex digits without separators: {0x0A, 0xFF} gives "0AFF".
     */
    public static String byte2HexStr2(byte[] b, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            appendHex(sb, b[i]);
        }
        return sb.toString();
    }

    /**
     * Upper-case byte pairs each followed by ':', so six MAC bytes give "AA:BB:CC:DD:EE:FF:";
     * callers drop the last character to get the MAC address.
     */
    public static String byte2HexMacStr(byte[] b, int len) {
        StringBuilder sb = new StringBuilder(len * 3);
        for (int i = 0; i < len; i++) {
            appendHex(sb, b[i]);
            sb.append(':');
        }
        return sb.toString();
    }

    /**
     * Hex text to bytes. Spaces (and other separators such as ':') are ignored, so "06 4A 31" and
     * "064A31" both give {0x06, 0x4A, 0x31}.
     */
    public static byte[] hexStr2Bytes(String src) {
        String hex = src.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * Big-endian low 16 bits: 0x1234 gives {0x12, 0x34}.
     */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * One byte per decimal digit: "512342" gives {5, 1, 2, 3, 4, 2}.
     */
    public static byte[] intStrToBytes(String digits) {
        byte[] result = new byte[digits.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Character.digit(digits.charAt(i), 10);
        }
        return result;
    }

    private static void appendHex(StringBuilder sb, byte b) {
        sb.append(HEX[(b >> 4) & 0x0F]);
        sb.append(HEX[b & 0x0F]);
    }
}
