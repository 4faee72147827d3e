/*
 * Integer parsing with a sentinel on failure, and clamping to a range.
 */
package com.privenex.taflib.helpers;

public final class LangHelper {
    private LangHelper() {
    }

    /**
     * Parses an integer; Integer.MIN_VALUE when the text is not one.
     */
    public static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return Integer.MIN_VALUE;
        }
    }

    public static int clamp(int value, int min, int max) {
        // Example: clamp(15, 0, 10) gives 10; if min exceeds max, min wins.
        return Math.max(min, Math.min(max, value));
    }
}
