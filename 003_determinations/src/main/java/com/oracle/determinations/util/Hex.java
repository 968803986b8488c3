/*
 * Converts a byte array to lower-case hexadecimal text, two characters per byte.
 */
package com.oracle.determinations.util;

/**
 * Hexadecimal text of binary data.
 */
public final class Hex {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private Hex() {
    }

    /**
     * Two lower-case digits per byte, most significant first: {0x0f, (byte) 0xa0} gives "0fa0".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking after the shift removes the sign extension of negative bytes: (byte) 0xa0 >>
            // 4 is 0xfffffffa, masked to 0xa.
            result[2 * i] = DIGITS[(bytes[i] >> 4) & 0xf];
            result[2 * i + 1] = DIGITS[bytes[i] & 0xf];
        }
        return new String(result);
    }
}
