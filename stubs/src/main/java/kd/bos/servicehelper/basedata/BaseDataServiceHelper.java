/*
 * Stand-in for the platform's base-data service (kd.bos.servicehelper.basedata): which objects of a
 * base-data entity an organisation may use. An object serves the organisation that created it
 * (createorg), the organisations below that one (bos_org parent), and every organisation when no
 * creating organisation is set.
 */
package kd.bos.servicehelper.basedata;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /** The filter of the entity's objects that the organisation may use. */
    public static QFilter getBaseDataFilter(String entityName, long orgId) {
        Set<Long> orgAndAbove = new LinkedHashSet<>();
        long org = orgId;
        while (org != 0L && orgAndAbove.add(org)) {
            DynamicObject row = QueryServiceHelper.queryOne("bos_org", "parent", new QFilter[]{new QFilter("id", QCP.equals, org)});
            org = row == null ? 0L : row.getLong("parent");
        }
        return new QFilter("createorg", QCP.in, orgAndAbove).or(new QFilter("createorg", QCP.is_null, null))
                .or(new QFilter("createorg", QCP.equals, 0L));
    }
}
