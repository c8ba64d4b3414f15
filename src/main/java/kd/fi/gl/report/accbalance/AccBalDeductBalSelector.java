/*
 * Supplies the account balance report with deduction rows taken from extension plugins and turns
 * them into negated balances, so they reduce the report totals. getDataSet builds an
 * AccBalDeductParam from the report query and asks every registered IAccountBalanceDeduct plugin
 * for a data set. It unions the results and records where the org column sits. The output function
 * maps each deduction row onto the report's column layout, using field indexes resolved once in
 * the constructor from the report row meta. getDataSet must run before the output function,
 * because the org index it stores is used when report-currency amounts are filled in.
 */
package kd.fi.gl.report.accbalance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.IReportQuery;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.vo.RateBean;
import kd.sdk.fi.gl.extpoint.report.AccBalDeductParam;
import kd.sdk.fi.gl.extpoint.report.IAccountBalanceDeduct;

public class AccBalDeductBalSelector implements ISelector {

    private final AccBalOutPutIndex outPutIndex;
    private final AccBalReportQuery accBalQuery;
    private final RowMeta rowMeta;
    private final String[] groupByFields;
    private final Map<Long, RateBean> orgRateMap;
    private final long startPeriod;
    private final long endPeriod;
    private final Set<Long> periods;
    private final boolean isShowPeriod;

    /**
     * Positions of each amount column in the report row meta, also used directly as positions in
     * the output array; a negative value means the column is absent and its value is never
     * written.
     */
    private final int beginLocalIdx;
    private final int creditLocalIdx;
    private final int debitLocalIdx;
    private final int endLocalIdx;

    private final int beginForIdx;
    private final int creditForIdx;
    private final int debitForIdx;
    private final int endForIdx;

    private final int beginQtyIdx;
    private final int creditQtyIdx;
    private final int debitQtyIdx;
    private final int endQtyIdx;

    private final int countIdx;

    private final int yearCreditLocalIdx;
    private final int yearDebitLocalIdx;
    private final int yearDebitForIdx;
    private final int yearCreditForIdx;
    private final int yearCreditQtyIdx;
    private final int yearDebitQtyIdx;
    private final int beginYearLocalIdx;
    private final int beginYearForIdx;
    private final int beginYearQtyIdx;
    private int selectorOrgIdx; // 待扣减数据选择器，组织索引（getDataSet方法里，由第三方提供的待扣减数据行里带的org）


    /**
     * Fallback source that returns a data set with the plugin result schema but no rows, so the
     * org column can still be found when no plugin supplies data.
     */
    private static final IAccountBalanceDeduct defaultEmptyDeductBalancePlugin = new IAccountBalanceDeduct() {
        @Override
        public DataSet getDeductBalance(AccBalDeductParam queryParam) {
            return Algo.create("EmptyDeductBalance").createDataSetBuilder(getResultRowMeta()).build();
        }
    };

    public AccBalDeductBalSelector(AccBalReportQuery accBalQuery) {
        this.accBalQuery = accBalQuery;
        this.groupByFields = accBalQuery.getGroupByFields();

        MulOrgQPRpt qpRpt = accBalQuery.getQueryParam();
        this.rowMeta = accBalQuery.getRowMeta();
        this.outPutIndex = accBalQuery.getOutPutIndex();
        this.startPeriod = qpRpt.getStartPeriod();
        this.endPeriod = qpRpt.getEndPeriod();
        this.periods = qpRpt.getPeriods();
        this.isShowPeriod = qpRpt.isShowPeriod();
        this.orgRateMap = qpRpt.getOrgRateMap();

        this.beginLocalIdx = rowMeta.getFieldIndex("begindebitlocal", false);
        this.creditLocalIdx = rowMeta.getFieldIndex("creditlocal", false);
        this.debitLocalIdx = rowMeta.getFieldIndex("debitlocal", false);
        this.endLocalIdx = rowMeta.getFieldIndex("enddebitlocal", false);

        this.beginForIdx = rowMeta.getFieldIndex("begindebitfor", false);
        this.creditForIdx = rowMeta.getFieldIndex("creditfor", false);
        this.debitForIdx = rowMeta.getFieldIndex("debitfor", false);
        this.endForIdx = rowMeta.getFieldIndex("enddebitfor", false);

        this.beginQtyIdx = rowMeta.getFieldIndex("begindebitqty", false);
        this.creditQtyIdx = rowMeta.getFieldIndex("creditqty", false);
        this.debitQtyIdx = rowMeta.getFieldIndex("debitqty", false);
        this.endQtyIdx = rowMeta.getFieldIndex("enddebitqty", false);

        this.countIdx = rowMeta.getFieldIndex("count", false);

        this.yearCreditLocalIdx = rowMeta.getFieldIndex("yearcreditlocal", false);
        this.yearDebitLocalIdx = rowMeta.getFieldIndex("yeardebitlocal", false);

        this.yearCreditForIdx = rowMeta.getFieldIndex("yearcreditfor", false);
        this.yearDebitForIdx = rowMeta.getFieldIndex("yeardebitfor", false);

        this.yearCreditQtyIdx = rowMeta.getFieldIndex("yearcreditqty", false);
        this.yearDebitQtyIdx = rowMeta.getFieldIndex("yeardebitqty", false);

        this.beginYearLocalIdx = rowMeta.getFieldIndex("yearbdebitlocal", false);
        this.beginYearForIdx = rowMeta.getFieldIndex("yearbdebitfor", false);
        this.beginYearQtyIdx = rowMeta.getFieldIndex("yearbdebitqty", false);
    }

    /**
     * No fields or filters are needed here because the rows come from plugins, not from a query
     * the report builds.
     */
    @Override
    public List<String> getQueryFields() {
        return new ArrayList<>(0);
    }

    @Override
    public QFilter[] getQFilters() {
        return new QFilter[0];
    }

    @Override
    public IReportQuery getReportQuery() {
        return accBalQuery;
    }

    @Override
    public DataSet getDataSet(QFilter[] qFilters) {
        AccBalDeductParam queryParam = getQueryParam(accBalQuery);

        // 获取空的扣减数据
        DataSet emptyDeductBalance = defaultEmptyDeductBalancePlugin.getDeductBalance(queryParam);

        // 获取用户自定义的扣减数据（可能是多个）
        PluginProxy<IAccountBalanceDeduct> pluginProxy =
                PluginProxy.create(null, IAccountBalanceDeduct.class, "kd.sdk.fi.gl.extpoint.report.accbal.customDeductBal", null);

        // callReplace gathers one result per plugin, null results are dropped and the rest are
        // combined with union; with no plugins, or only null results, the empty data set is
        // returned.
        DataSet deductBal = pluginProxy.callReplace(
                        plugin -> plugin.getDeductBalance(queryParam))
                .stream()
                .filter(Objects::nonNull)
                .reduce(DataSet::union)
                .orElse(emptyDeductBalance);
        // Stored for RptUtil.setRptAmount in the output function, which relies on this method
        // having run first.
        selectorOrgIdx = deductBal.getRowMeta().getFieldIndex("org");
        return deductBal;
    }

    /**
     * Copies the report's orgs, book type, account table, currency, periods, common assist values,
     * filter info and account master ids into the plugin parameter, so plugins can limit their
     * data to the report's scope.
     */
    private AccBalDeductParam getQueryParam(AccBalReportQuery accBalQuery) {
        MulOrgQPRpt param = accBalQuery.getQueryParam();
        AccBalDeductParam queryParam = new AccBalDeductParam();
        queryParam.setOrgIds(param.getAllEntityOrgs());
        queryParam.setBookTypeId(param.getBookType());
        queryParam.setAccountTableId(param.getAccountTable());
        long currency = param.getCurrency();
        // A currency of 0 is passed as null instead of a one-element list.
        queryParam.setCurrencyIds(currency == 0 ? null : Lists.newArrayList(currency));
        // Periods start from the earliest org start period, or 0 when the map is empty, so rows
        // before the query range reach the output function and can feed opening balances.
        long minPeriod = accBalQuery.getQueryParam().getOrgStartPeriodMap().values().stream().mapToLong(x -> x).min().orElse(0L);
        queryParam.setPeriodIds(PeriodUtil.getPeriodIds(minPeriod, param.getEndPeriod()));

        // Only assist types with a non-empty value set are kept, and an empty map is sent as null.
        Map<String, Set<Long>> comAssistValMap = new HashMap<>(param.getComAssistValsList().size());
        for (Tuple2<String, Set<Long>> tuple2 : param.getComAssistValsList()) {
            if (CollectionUtils.isNotEmpty(tuple2.t2)) {
                comAssistValMap.put(tuple2.t1, tuple2.t2);
            }
        }
        queryParam.setComAssistValueMap(comAssistValMap.isEmpty() ? null : comAssistValMap);
        queryParam.setFilterInfo(param.getFilterInfo());
        // Master ids are sent only when the query param has a master id set; the keys of both
        // master id maps are merged, and every key must be a Long or the cast fails.
        if (param.getMasterIdSet() != null) {
            Set<Object> mids = new HashSet<>(accBalQuery.getMasterIdMap().keySet());
            if (!accBalQuery.getAllMasterIdMap().isEmpty()) {
                mids.addAll(accBalQuery.getAllMasterIdMap().keySet());
            }
            List<Long> midList = mids.stream().map(Long.class::cast).collect(Collectors.toList());
            queryParam.setAccountMasterIds(midList);
        }
        return queryParam;
    }

    @Override
    public OutPutFunction getOutPutFunction() {
        return new MyOutPutFunction();
    }

    @Override
    public String getSplitField() {
        return "";
    }

    /**
     * True only when at least one plugin is registered under the same extension point that
     * getDataSet calls.
     */
    public boolean enable() {
        PluginProxy<IAccountBalanceDeduct> pluginProxy =
                PluginProxy.create(null, IAccountBalanceDeduct.class, "kd.sdk.fi.gl.extpoint.report.accbal.customDeductBal", null);
        return CollectionUtils.isNotEmpty(pluginProxy.getPlugins());
    }


    class MyOutPutFunction implements OutPutFunction {

        @Override
        public void output(Row row, ICollector collector) {
            // With periods shown, a row yields one output row for each selected period on or after
            // its own period, using that period as both start and end. For example, a row of
            // period P with selected periods before P, P and after P gives two rows: in P it fills
            // credit, debit and end balance, and in the later period it fills begin and end
            // balance.
            if (isShowPeriod) {
                long period = row.getLong("period");
                for (Long selectPeriod : periods) {
                    if (selectPeriod >= period) {
                        Object[] result = outputData(row, selectPeriod, selectPeriod);
                        result[outPutIndex.getPeriodIndex()] = selectPeriod;
                        collector.collect(result);
                    }
                }
            } else {
                // Without periods, one output row spans the whole query range.
                Object[] result = outputData(row, startPeriod, endPeriod);
                collector.collect(result);
            }
        }

        /**
         * Builds one report row: group fields are copied by position, and amounts are negated and
         * placed in the begin, period, end and year columns according to where the row's period
         * falls against startPeriod and endPeriod; columns not set stay null.
         */
        private Object[] outputData(Row row, long startPeriod, long endPeriod) {
            Object[] result = new Object[outPutIndex.getFieldCount()];

            int[] opGrpIndexes = outPutIndex.getGroupIndexes();

            for (int i = 0; i < groupByFields.length; i++) {
                result[opGrpIndexes[i]] = row.get(groupByFields[i]);
            }

            long period = row.getLong("period");

            BigDecimal creditLocal = row.getBigDecimal("creditlocal").negate();
            BigDecimal debitLocal = row.getBigDecimal("debitlocal").negate();
            // The end balance is debit minus credit after negation; for example, credit 100 and
            // debit 30 become -100 and -30, giving 70, the reverse of the row's own net of -70.
            BigDecimal endLocal = debitLocal.subtract(creditLocal);

            BigDecimal creditFor = row.getBigDecimal("creditfor").negate();
            BigDecimal debitFor = row.getBigDecimal("debitfor").negate();
            BigDecimal endFor = debitFor.subtract(creditFor);

            BigDecimal creditQty = row.getBigDecimal("creditqty").negate();
            BigDecimal debitQty = row.getBigDecimal("debitqty").negate();
            BigDecimal endQty = debitQty.subtract(creditQty);

            // The count is negated too, so it is subtracted in the same way as the amounts.
            int count = -row.getInteger("count");

            // Rows before the range only move the opening balance, which equals their net.
            if (period < startPeriod) {
                if (beginLocalIdx >= 0) {
                    result[beginLocalIdx] = endLocal;
                }

                if (beginForIdx >= 0) {
                    result[beginForIdx] = endFor;
                }

                if (beginQtyIdx >= 0) {
                    result[beginQtyIdx] = endQty;
                }
            }

            // Rows inside the range contribute their debit, credit and count to the period
            // columns.
            if (startPeriod <= period && period <= endPeriod) {
                if (creditLocalIdx >= 0) {
                    result[creditLocalIdx] = creditLocal;
                }

                if (debitLocalIdx >= 0) {
                    result[debitLocalIdx] = debitLocal;
                }

                if (creditForIdx >= 0) {
                    result[creditForIdx] = creditFor;
                }

                if (debitForIdx >= 0) {
                    result[debitForIdx] = debitFor;
                }

                if (creditQtyIdx >= 0) {
                    result[creditQtyIdx] = creditQty;
                }

                if (debitQtyIdx >= 0) {
                    result[debitQtyIdx] = debitQty;
                }

                if (countIdx >= 0) {
                    result[countIdx] = count;
                }
            }

            // Every row up to endPeriod, including those before the range, counts in the end
            // balance, so end equals begin plus the period debit minus the period credit.
            if (period <= endPeriod) {
                if (endLocalIdx >= 0) {
                    result[endLocalIdx] = endLocal;
                }

                if (endForIdx >= 0) {
                    result[endForIdx] = endFor;
                }

                if (endQtyIdx >= 0) {
                    result[endQtyIdx] = endQty;
                }
            }

            // Year-to-date debit and credit take any row in the same year as endPeriod, even one
            // before startPeriod.
            if (PeriodUtil.getYear(period) == PeriodUtil.getYear(endPeriod)) {
                if (yearCreditLocalIdx >= 0) {
                    result[yearCreditLocalIdx] = creditLocal;
                }

                if (yearDebitLocalIdx >= 0) {
                    result[yearDebitLocalIdx] = debitLocal;
                }

                if (yearCreditForIdx >= 0) {
                    result[yearCreditForIdx] = creditFor;
                }

                if (yearDebitForIdx >= 0) {
                    result[yearDebitForIdx] = debitFor;
                }

                if (yearCreditQtyIdx >= 0) {
                    result[yearCreditQtyIdx] = creditQty;
                }

                if (yearDebitQtyIdx >= 0) {
                    result[yearDebitQtyIdx] = debitQty;
                }
            }


            // Rows from earlier years form the opening balance of the year.
            if (PeriodUtil.getYear(period) < PeriodUtil.getYear(endPeriod)) {
                if (beginYearLocalIdx >= 0) {
                    result[beginYearLocalIdx] = endLocal;
                }

                if (beginYearForIdx >= 0) {
                    result[beginYearForIdx] = endFor;
                }

                if (beginYearQtyIdx >= 0) {
                    result[beginYearQtyIdx] = endQty;
                }
            }

            Map<Integer, Integer> rptLocalIndexMap = outPutIndex.getRptLocalIndexMap();
            // Fills report-currency amounts from the org rate map, reading the org at the position
            // stored by getDataSet.
            RptUtil.setRptAmount(row, result, rptLocalIndexMap, orgRateMap, selectorOrgIdx);
            return result;
        }
    }
}
