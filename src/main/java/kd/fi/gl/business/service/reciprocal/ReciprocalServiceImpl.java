/*
 * Answers reciprocal-account queries from the entity store. getAcccuQueryParams groups account
 * masters by the period range of the version in force at the end period. queryReciInitState reads
 * the gl_reciprocalinit rows of every master in those groups. queryEndInitFilter turns the masters
 * already end-initialised by a period into a masterid filter by way of queryCurEndInitDataSet.
 * queryAccountVersionInfos lists versions with their assist types. The private helpers map dates
 * to periods of a single period type and throw IllegalArgumentException for an unknown period id.
 */
package kd.fi.gl.business.service.reciprocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.business.service.rpt.ReportAccountServiceImpl;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.vo.AcccuSegParam;
import kd.fi.gl.reciprocal.vo.ReciprocalAccountVo;

/**
 * The reciprocal service over the entity store. Account versions are the rows of bd_accountview
 * that share a masterid, each in force from its start date to its end date; the version in force
 * at a period is the latest one that began by the period's last day. A segment begins in the
 * period of that version's start date (0 for an account's first version, or a start before every
 * period) and ends in the period of its end date (0 while it is in force after the end period).
 */
public class ReciprocalServiceImpl implements IReciprocalService {

    private static final String ACCOUNT = "bd_accountview";
    private static final String PERIOD = "bd_period";
    private static final String INIT_STATE = "gl_reciprocalinit";

    @Override
    public List<AcccuSegParam> getAcccuQueryParams(long orgId, long accountTableId, Set<Long> acctMasterIds,
            long endPeriodId) {
        // The end period supplies both the cut-off date and the period type used to map every
        // version date to a period.
        DynamicObject endPeriod = QueryServiceHelper.queryOne(PERIOD, "id,periodtype,enddate",
                new QFilter[]{new QFilter("id", "=", endPeriodId)});
        if (endPeriod == null) {
            throw new IllegalArgumentException("No period " + endPeriodId);
        }
        Date endDate = endPeriod.getDate("enddate");
        long periodType = endPeriod.getLong("periodtype");
        // Versions that began by the end period, oldest first per master.
        Map<Long, List<DynamicObject>> versions = new LinkedHashMap<>();
        for (DynamicObject version : QueryServiceHelper.query(ACCOUNT, "id,masterid,startdate,enddate",
                new QFilter[]{new QFilter("accounttable", "=", accountTableId),
                        new QFilter("masterid", "in", acctMasterIds), new QFilter("startdate", "<=", endDate)},
                "masterid,startdate")) {
            versions.computeIfAbsent(version.getLong("masterid"), k -> new ArrayList<>()).add(version);
        }
        Map<Tuple<Long, Long>, Set<Long>> segments = new LinkedHashMap<>();
        // The loop walks acctMasterIds, not the query result, so a master with no version begun by
        // the end date still gets a segment, (0, 0).
        for (Long masterId : acctMasterIds) {
            List<DynamicObject> masterVersions = versions.get(masterId);
            long start = 0L;
            long end = 0L;
            if (masterVersions != null) {
                // With the rows ordered by start date, the last one is the version in force at the
                // end period.
                DynamicObject current = masterVersions.get(masterVersions.size() - 1);
                // Example: a master whose versions begin in P1 and P5, with end period P6. The
                // current version is the P5 one, so start becomes P5. Had it one version only,
                // start would stay 0.
                if (masterVersions.size() > 1) {
                    start = firstPeriodFrom(current.getDate("startdate"), periodType);
                }
                Date versionEnd = current.getDate("enddate");
                // Only an end date before the end period's last day closes the segment. A null end
                // date, or one on or after that day, leaves end at 0.
                if (versionEnd != null && versionEnd.before(endDate)) {
                    end = lastPeriodTo(versionEnd, periodType);
                }
            }
            // Collects the master under its (start, end) pair. The LinkedHashSet keeps masters in
            // input order within a segment.
            segments.computeIfAbsent(Tuple.create(start, end), k -> new LinkedHashSet<>()).add(masterId);
        }
        List<AcccuSegParam> params = new ArrayList<>(segments.size());
        for (Map.Entry<Tuple<Long, Long>, Set<Long>> segment : segments.entrySet()) {
            long start = segment.getKey().item1;
            long end = segment.getKey().item2;
            // A 0 side gets a null date. Otherwise the start date is the first day of the start
            // period and the end date is the last day of the end period.
            params.add(new AcccuSegParam(segment.getValue(), start, start == 0L ? null : periodDate(start, "begindate"),
                    end, end == 0L ? null : periodDate(end, "enddate")));
        }
        return params;
    }

    @Override
    public DataSet queryReciInitState(String algoKey, List<AcccuSegParam> segParams, List<QFilter> customFilters,
            String selectFields, String orderBys) {
        // Segments only contribute their masters here; their period bounds do not narrow this
        // query.
        Set<Long> masterIds = new HashSet<>();
        for (AcccuSegParam segParam : segParams) {
            masterIds.addAll(segParam.getAcctMasterIds());
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("account", "in", masterIds));
        // Null custom filters add no extra condition.
        if (customFilters != null) {
            filters.addAll(customFilters);
        }
        return QueryServiceHelper.queryDataSet(algoKey, INIT_STATE, selectFields, filters.toArray(new QFilter[0]),
                orderBys);
    }

    @Override
    public Collection<ReciprocalAccountVo> queryAccountVersionInfos(long orgId, long accountTableId, long periodId,
            Set<Long> acctMasterIds) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("accounttable", "=", accountTableId));
        filters.add(new QFilter("masterid", "in", acctMasterIds));
        // A periodId of 0 sets no start-date cut-off, so every version of the masters is returned.
        if (periodId != 0L) {
            filters.add(new QFilter("startdate", "<=", periodDate(periodId, "enddate")));
        }
        List<ReciprocalAccountVo> vos = new ArrayList<>();
        // Uses load rather than query so that each version's checkitementry collection can be
        // read.
        for (DynamicObject version : BusinessDataServiceHelper.load(ACCOUNT,
                "id,masterid,startdate,enddate,checkitementry.asstactitem", filters.toArray(new QFilter[0]))) {
            Set<Long> assists = new HashSet<>();
            for (DynamicObject checkItem : version.getDynamicObjectCollection("checkitementry")) {
                DynamicObject assistType = checkItem.getDynamicObject("asstactitem");
                // Check items with no assist type are skipped, and a repeated assist type is kept
                // once in the set.
                if (assistType != null) {
                    assists.add((Long) assistType.getPkValue());
                }
            }
            vos.add(new ReciprocalAccountVo(version.getLong("masterid"),
                    Tuple.create(version.getDate("startdate"), version.getDate("enddate")), assists));
        }
        return vos;
    }

    @Override
    public DataSet queryCurEndInitDataSet(Set<Long> orgIds, Set<Long> bookTypeIds, long accountTableId,
            long endPeriodId, Set<Long> acctMasterIds) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgIds));
        filters.add(new QFilter("booktype", "in", bookTypeIds));
        filters.add(new QFilter("accounttable", "=", accountTableId));
        // Only rows marked end-initialised whose end-init period id is at most endPeriodId count.
        filters.add(new QFilter("isendinit", "=", true));
        filters.add(new QFilter("endinitperiod", "<=", endPeriodId));
        // Null acctMasterIds leaves the masters unrestricted.
        if (acctMasterIds != null) {
            filters.add(new QFilter("account", "in", acctMasterIds));
        }
        // The alias names the account column masterid, which queryEndInitFilter then reads.
        return QueryServiceHelper.queryDataSet(getClass().getName(), INIT_STATE, "account masterid",
                filters.toArray(new QFilter[0]), null);
    }

    @Override
    public QFilter queryEndInitFilter(Set<Long> orgIds, long bookTypeId, long accountTableId, long periodId,
            Set<Long> acctMasterIds) {
        // Reads the whole data set into an id set before building the filter. A book type is
        // narrowed to a single-element set for the shared query.
        return new QFilter("masterid", "in", ReportAccountServiceImpl.getLongs(queryCurEndInitDataSet(orgIds,
                Collections.singleton(bookTypeId), accountTableId, periodId, acctMasterIds), "masterid"));
    }

    /** The first period of that type that ends on or after the date (holds it, or follows it); 0 if none. */
    private static long firstPeriodFrom(Date date, long periodType) {
        // Ordering by enddate ascending with a limit of 1 takes the earliest period that ends on
        // or after the date.
        DynamicObjectCollection periods = QueryServiceHelper.query(PERIOD, "id", new QFilter[]{
                new QFilter("periodtype", "=", periodType), new QFilter("enddate", ">=", date)}, "enddate", 1);
        return periods.isEmpty() ? 0L : periods.get(0).getLong("id");
    }

    /** The last period of that type that begins on or before the date (holds it, or precedes it); 0 if none. */
    private static long lastPeriodTo(Date date, long periodType) {
        // Ordering by begindate descending with a limit of 1 takes the latest period that begins
        // on or before the date.
        DynamicObjectCollection periods = QueryServiceHelper.query(PERIOD, "id", new QFilter[]{
                new QFilter("periodtype", "=", periodType), new QFilter("begindate", "<=", date)}, "begindate desc", 1);
        return periods.isEmpty() ? 0L : periods.get(0).getLong("id");
    }

    private static Date periodDate(long periodId, String field) {
        DynamicObject period = QueryServiceHelper.queryOne(PERIOD, field,
                new QFilter[]{new QFilter("id", "=", periodId)});
        // An unknown period id throws instead of returning a null date.
        if (period == null) {
            throw new IllegalArgumentException("No period " + periodId);
        }
        return period.getDate(field);
    }
}
