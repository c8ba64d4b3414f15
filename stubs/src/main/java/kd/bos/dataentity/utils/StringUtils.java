/*
 * Stand-in for the platform's string helpers (kd.bos.dataentity.utils).
 */
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

public class StringUtils {

    protected StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    /** The items' texts joined with commas. */
    public static String join(Object[] items) {
        return Arrays.stream(items).map(String::valueOf).collect(Collectors.joining(","));
    }
}
