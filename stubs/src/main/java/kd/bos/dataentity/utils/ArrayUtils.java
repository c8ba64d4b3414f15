/*
 * Stand-in for the platform's utilities (kd.bos.dataentity.utils): array helpers.
 */
package kd.bos.dataentity.utils;

public class ArrayUtils {

    private ArrayUtils() {
    }

    /** A new array with the items of the first array followed by those of the second. */
    public static Object[] addAll(Object[] first, Object[] second) {
        if (first == null) {
            return second == null ? null : second.clone();
        }
        if (second == null) {
            return first.clone();
        }
        Object[] all = (Object[]) java.lang.reflect.Array.newInstance(first.getClass().getComponentType(),
                first.length + second.length);
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
