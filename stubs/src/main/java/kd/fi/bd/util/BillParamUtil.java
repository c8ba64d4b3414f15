/*
 * Stand-in for the finance base-data module (kd.fi.bd): the application parameters of a form
 * (formId) by key. The stand-in host keeps them as Java system properties named by the key
 * (for example -Dfi.gl.report.account.level.filter=false); a key that is not set gives the
 * default.
 */
package kd.fi.bd.util;

public class BillParamUtil {

    private BillParamUtil() {
    }

    public static String getStringValue(String formId, String key, String defaultValue) {
        String value = System.getProperty(key);
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    public static boolean getBooleanValue(String formId, String key, boolean defaultValue) {
        String value = getStringValue(formId, key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public static int getIntegerValue(String formId, String key, int defaultValue) {
        String value = getStringValue(formId, key, null);
        return value == null ? defaultValue : Integer.parseInt(value);
    }
}
