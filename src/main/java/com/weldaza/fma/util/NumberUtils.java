package com.weldaza.fma.util;

/**
 * Number parsing helpers.
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * Parses the trimmed text, giving 0 when it is null or not a number.
     */
    public static int toInt(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
