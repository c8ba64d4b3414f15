package kd.fi.gl.business.service.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;
import kd.fi.bd.util.FlexUtils;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.business.service.rpt.ReportAccountServiceImpl;
import kd.fi.gl.report.QueryParamRpt;

/**
 * The accounts the reports read: those of the orgs' account table, the versions valid at the end
 * period or every version in use during a period range (history), within a range of long numbers
 * (the accounts with those long numbers and their subordinates; null for all).
 */
public class RptAccountServiceHelper {

    private RptAccountServiceHelper() {
    }

    /**
     * The selected fields of the account table's accounts in force at the end of the end period
     * whose long number is one of longNumbers or lies below one of them (1122 takes in 1122_01);
     * null longNumbers keeps every account. extFilter (may be null) narrows them further.
     */
    public static DataSet queryAccountData(List<Long> orgIds, long accountTableId, long endPeriodId,
            String selectFields, Set<String> longNumbers, QFilter extFilter) {
        List<QFilter> filters = new ArrayList<>(2);
        if (longNumbers != null) {
            QFilter range = new QFilter("longnumber", "in", longNumbers);
            for (String longNumber : longNumbers) {
                range.or(new QFilter("longnumber", "like", longNumber + "\\_%"));
            }
            filters.add(range);
        }
        if (extFilter != null) {
            filters.add(extFilter);
        }
        return BDGLServiceFactory.getService(IAccountQueryService.class).queryAccount(orgIds, endPeriodId,
                accountTableId, filters, selectFields);
    }

    /** The ids of the accounts queryAccountData gives. */
    public static Set<Long> queryAccountIds2(List<Long> orgIds, long accountTableId, long endPeriodId,
            Set<String> longNumbers, QFilter extFilter) {
        return ReportAccountServiceImpl.getLongs(
                queryAccountData(orgIds, accountTableId, endPeriodId, "id", longNumbers, extFilter), "id");
    }

    /**
     * The selected columns (of t_bd_account, alias a) of every account version in use during the
     * periods from start to end, within the long numbers and the extra condition.
     */
    public static DataSet queryHistoryAccountData(List<Long> orgIds, long accountTableId, long startPeriodId,
            long endPeriodId, String selectFields, Set<String> longNumRange, SqlBuilder extWhere) {
        Date begin = PeriodUtil.getPeriod(startPeriodId, "begindate").getDate("begindate");
        Date end = PeriodUtil.getPeriod(endPeriodId, "enddate").getDate("enddate");
        SqlBuilder sql = new SqlBuilder().append("select " + selectFields + " from t_bd_account a where a.faccounttableid = ?",
                accountTableId).append(" and a.fstartdate <= ? and a.fenddate >= ?", end, begin);
        if (longNumRange != null) {
            sql.append(" and (1 = 0");
            for (String longNumber : longNumRange) {
                sql.append(" or a.flongnumber = ? or a.flongnumber like ?", longNumber, longNumber + "\\_%");
            }
            sql.append(")");
        }
        if (extWhere != null) {
            sql.append(" and ").append(extWhere.getSql(), extWhere.getParams());
        }
        return DB.queryDataSet(RptAccountServiceHelper.class.getName(), DBRoute.of("fi"), sql);
    }

    /**
     * The ids of every version (up to the end period) of the query's accounts, or of those with the
     * given master ids, that keep every assist dimension the query's filter names.
     */
    public static Set<Long> queryHistoryAcctIdsByEOrgAndAssistItems(QueryParamRpt queryParam, Set<Long> masterIds) {
        Collection<Long> mids = masterIds != null ? masterIds : queryParam.getMasterIdSet();
        List<QFilter> filters = new ArrayList<>(1);
        if (mids != null) {
            filters.add(new QFilter("masterid", "in", mids));
        }
        List<String> flexFields = new ArrayList<>();
        for (AssistFilterEntry entry : FlexUtils.buildAssistFilterInfo(queryParam.getFilterInfo(), null)) {
            flexFields.add(entry.getProperty());
        }
        IAccountQueryFacadeService service = BDGLServiceFactory.getService(IAccountQueryFacadeService.class);
        return ReportAccountServiceImpl.getLongs(flexFields.isEmpty()
                ? service.queryAllSubordinateWithHistory("id", queryParam.getAllEntityOrgs(), queryParam.getAccountTable(),
                        queryParam.getEndPeriod(), filters, null)
                : service.queryAllSubordinateWithFlex(flexFields, "id", queryParam.getAllEntityOrgs(),
                        queryParam.getAccountTable(), queryParam.getEndPeriod(), filters, null), "id");
    }

    /** The selected fields of the query's accounts valid at its end period that pass the filter. */
    public static DataSet queryAccountDataByEOrg(QueryParamRpt queryParam, String selectFields, QFilter filter) {
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(filter);
        return BDGLServiceFactory.getService(IAccountQueryFacadeService.class).query(selectFields,
                queryParam.getAllEntityOrgs(), queryParam.getAccountTable(), queryParam.getEndPeriod(), filters);
    }
}
