/*
 * Stand-in for the platform's utilities (kd.bos.util): checks on texts.
 */
package kd.bos.util;

public class StringUtils {

    private StringUtils() {
    }

    /** Null or the empty text. */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /** Null, empty or only white space. */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
