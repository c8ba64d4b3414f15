/*
 * Stand-in for the platform's utilities (kd.bos.util): checks on texts, the same as the entity
 * layer's (kd.bos.dataentity.utils.StringUtils).
 */
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {

    private StringUtils() {
    }
}
