package kd.fi.gl.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.AssistFilterEntry;

/**
 * Look-ups of assist groups: the combinations of assist values (rows of gl_assist_bd sharing a
 * group id) that balances and voucher entries point to.
 */
public class AssgrpUtil {

    private AssgrpUtil() {
    }

    /**
     * The ids of the groups that hold one of the asked values of every entry that asks values;
     * empty when no entry asks values.
     */
    public static Set<Long> queryAssgrpIds(List<AssistFilterEntry> assistFilterEntries) {
        Set<Long> ids = null;
        for (AssistFilterEntry entry : assistFilterEntries) {
            if (entry.getValues().isEmpty()) {
                continue;
            }
            Set<Long> matching = new HashSet<>();
            for (DynamicObject value : QueryServiceHelper.query("gl_assist_bd", "hg", new QFilter[]{
                    new QFilter("asstype", "=", entry.getProperty()), new QFilter("assval", "in", entry.getValues())})) {
                matching.add(value.getLong("hg"));
            }
            if (ids == null) {
                ids = matching;
            } else {
                ids.retainAll(matching);
            }
        }
        return ids == null ? new HashSet<>() : ids;
    }
}
