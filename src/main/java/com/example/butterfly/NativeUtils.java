/*
 * Builds each byte from two characters, so "1f" gives (1 << 4) + 15 = 31. An odd trailing
 * character is ignored, and a character that is not hex reads as -1 from Character.digit instead
 * of throwing.
 */
package com.example.butterfly;

public final class NativeUtils {
    // Turns a hex string, such as a 32-digit AES-128 key, into its bytes, two digits a byte.
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) + Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return bytes;
    }
}
