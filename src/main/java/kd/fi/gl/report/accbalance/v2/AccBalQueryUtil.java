package kd.fi.gl.report.accbalance.v2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import com.google.common.collect.Iterators;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.model.StateChart;
import kd.fi.gl.util.GLUtil;

/**
 * Query helpers of the account balance report (v2): when assist rows must be collected with the
 * account rows, the filters and sort fields of the account balances, and rows as objects.
 */
public class AccBalQueryUtil {

    private AccBalQueryUtil() {
    }

    /**
     * Whether the assist rows are collected together with the account rows (instead of in detail
     * sub-batches after them): when quantities, the org tree, unused rows hidden or a zero filter
     * ask for the assist rows' figures to settle the account rows.
     */
    public static boolean needCollectWithDetail(MulOrgQPRpt qpRpt) {
        return qpRpt.isShowQty() || qpRpt.isShowOrgTree() || qpRpt.isHideUnused() || qpRpt.isNoZeroAmount()
                || qpRpt.isNoZeroBalance() || qpRpt.isNoZeroYearBal();
    }

    /**
     * The filters of the balances (gl_balance, gl_acctbalance) that the report reads: the orgs, book
     * type and account table, the balances valid after the start period from the end period's year
     * on, the accounts' master ids (none: all) and the chosen currency.
     */
    public static List<QFilter> getBalBaseFilters(MulOrgQPRpt param, Set<Long> orgIds, List<Long> accountMids) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgIds));
        filters.add(new QFilter("booktype", "=", param.getBookType()));
        filters.add(new QFilter("accounttable", "=", param.getAccountTable()));
        filters.add(new QFilter("endperiod", "in",
                PeriodUtil.getAvailableEndPeriodIds(">", param.getStartPeriod(), orgIds.toArray(new Long[0]))));
        filters.add(new QFilter("period", "<=", param.getEndPeriod()));
        filters.add(new QFilter("period", ">=", param.getEndPeriod() / GLUtil.TYPE_PERIOD_L * GLUtil.TYPE_PERIOD_L));
        if (accountMids != null && !accountMids.isEmpty()) {
            filters.add(new QFilter("account", "in", accountMids));
        }
        if (!param.isSynCurrency() && !param.isAllCurrency()) {
            filters.add(new QFilter("currency", "=", param.getCurrency()));
        }
        return filters;
    }

    public static MainEntityType getBalEntity(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    /** The fields that part the account balances into groups, in order: org when shown, account number, currency. */
    public static List<String> getSumFieldsOrderBys(StateChart stateChart, String numberField) {
        List<String> fields = new ArrayList<>(3);
        if (stateChart.isShowOrg()) {
            fields.add("org");
        }
        fields.add(numberField);
        if (stateChart.isQueryCurrency()) {
            fields.add("currency");
        }
        return fields;
    }

    /** The rows of the data set as objects. */
    public static <T> Iterator<T> createItr(DataSet dataSet, Function<Row, T> mapper) {
        return Iterators.transform(dataSet.iterator(), mapper::apply);
    }
}
