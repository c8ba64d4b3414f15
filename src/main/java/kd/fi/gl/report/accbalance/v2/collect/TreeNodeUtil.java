package kd.fi.gl.report.accbalance.v2.collect;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Long numbers of tree base data: an account's joins the numbers of its path with '_'
 * (1122_1122.01), an org's with '!' (01!0101); the level is the number of parts.
 */
public class TreeNodeUtil {

    private TreeNodeUtil() {
    }

    /** The number of parts of the long number (0 for none). */
    public static int getLongNumLevel(String longNum, char separator) {
        if (longNum == null || longNum.isEmpty()) {
            return 0;
        }
        return (int) longNum.chars().filter(c -> c == separator).count() + 1;
    }

    /** The first parts of the long number, as many as the level (empty for a level below 1). */
    public static String getSubLongNumByLevel(String longNum, int level, char separator) {
        if (level <= 0) {
            return "";
        }
        int at = -1;
        for (int i = 0; i < level; i++) {
            at = longNum.indexOf(separator, at + 1);
            if (at < 0) {
                return longNum;
            }
        }
        return longNum.substring(0, at);
    }

    /**
     * The long number of each org in the org view (the orgs' parents as bos_org keeps them; the
     * stand-in host has one view), by org id.
     */
    public static Map<Long, String> getOrgLongNums(long orgViewId, Set<Long> orgIds) {
        Map<Long, DynamicObject> orgs = new HashMap<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id, number, parent", new QFilter[0])) {
            orgs.put(org.getLong("id"), org);
        }
        Map<Long, String> longNums = new HashMap<>();
        for (Long orgId : orgIds) {
            StringBuilder longNum = new StringBuilder();
            for (DynamicObject org = orgs.get(orgId); org != null; org = orgs.get(org.getLong("parent"))) {
                longNum.insert(0, longNum.length() == 0 ? org.getString("number") : org.getString("number") + "!");
            }
            longNums.put(orgId, longNum.toString());
        }
        return longNums;
    }
}
