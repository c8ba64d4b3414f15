/*
 * Stand-in for the platform's resource manager (kd.bos.dataentity.resource): no translations are
 * loaded, so a string is its default text, formatted with its arguments when there are any.
 */
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String resourceId, String project) {
        return new LocaleString(text);
    }
}
