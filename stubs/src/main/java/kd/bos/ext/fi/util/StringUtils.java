/*
 * Stand-in for the finance extension's string helpers (kd.bos.ext.fi.util): null-safe checks.
 */
package kd.bos.ext.fi.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
