/*
 * One static slot shared by all activity instances and tests. Each write replaces the last value,
 * and the value stays until overwritten.
 */
package com.example.butterfly;

// Holds the outcome of the last payment sheet ("success", "canceled" or "failed") for MainActivity.
public final class PaymentResultHolder {
    private static String path;

    public static String getPath() {
        return path;
    }

    public static void setPath(String value) {
        path = value;
    }
}
