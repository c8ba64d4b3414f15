package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccSysUtil;

/**
 * Look-ups of the cash-flow items (gl_cashflowitem) an organisation reports on. An item keeps its
 * versions as rows sharing a masterid, each valid from its startdate until its enddate.
 */
public class CashFlowItemHelper {

    private static final String ITEM = "gl_cashflowitem";

    private CashFlowItemHelper() {
    }

    /**
     * The ids of the item versions the organisation may use that are valid at the end of the period
     * (every version when the period is 0); with withChildOrgs also those the organisations below
     * it in the org view may use, with onlyLeaf only leaf items.
     */
    public static Set<Long> getAllCfitemIdsByOrg(long orgId, long orgViewId, long periodId, boolean withChildOrgs,
            boolean onlyLeaf) {
        Set<Long> orgs = new LinkedHashSet<>();
        orgs.add(orgId);
        if (withChildOrgs) {
            orgs.addAll(AccSysUtil.getChildOrgId("10", orgViewId, orgs, false));
        }
        Set<Long> ids = new HashSet<>();
        for (Long org : orgs) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(BaseDataServiceHelper.getBaseDataFilter(ITEM, org));
            if (periodId != 0L) {
                Date end = PeriodUtil.getPeriod(periodId, "enddate").getDate("enddate");
                filters.add(new QFilter("startdate", "<=", end));
                filters.add(new QFilter("enddate", ">", end));
            }
            if (onlyLeaf) {
                filters.add(new QFilter("isleaf", "=", true));
            }
            QueryServiceHelper.query(ITEM, "id", filters.toArray(new QFilter[0])).forEach(item -> ids.add(item.getLong("id")));
        }
        return ids;
    }

    /**
     * The item versions the organisation may use that begin within the period and are still valid
     * at its end, but are not their item's first version: version id to master id.
     */
    public static Map<Long, Long> getAddNewVersionCfItems(long orgId, long periodId) {
        DynamicObject period = PeriodUtil.getPeriod(periodId, "begindate,enddate");
        Map<Long, Long> versions = new HashMap<>();
        for (DynamicObject item : QueryServiceHelper.query(ITEM, "id,masterid", new QFilter[]{
                BaseDataServiceHelper.getBaseDataFilter(ITEM, orgId), new QFilter("startdate", ">=", period.getDate("begindate")),
                new QFilter("startdate", "<=", period.getDate("enddate")), new QFilter("enddate", ">", period.getDate("enddate"))})) {
            if (item.getLong("id") != item.getLong("masterid")) {
                versions.put(item.getLong("id"), item.getLong("masterid"));
            }
        }
        return versions;
    }
}
