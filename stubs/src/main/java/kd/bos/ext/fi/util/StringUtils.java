/*
 * Stand-in for the finance extension's string helpers (kd.bos.ext.fi.util): null-safe checks, the
 * same as the entity layer's (kd.bos.dataentity.utils.StringUtils).
 */
package kd.bos.ext.fi.util;

public final class StringUtils extends kd.bos.dataentity.utils.StringUtils {

    private StringUtils() {
    }
}
