package com.lanretro.platform.r3.commons.core.utils;

/**
 * String helpers shared by the services.
 */
public final class Strings {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private Strings() {
    }

    /**
     * @param s string to check
     * @return true when s is null, empty or only whitespace
     */
    public static boolean isBlank(final String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * @param bytes bytes to encode
     * @return lower-case hex digits, two per byte
     */
    public static String toHex(final byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0xf];
            hex[2 * i + 1] = HEX_DIGITS[bytes[i] & 0xf];
        }
        return new String(hex);
    }

    /**
     * @param hex hex digits, two per byte, either case
     * @return the decoded bytes
     */
    public static byte[] hexToBytes(final String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
