/*
 * Helpers of the assist balance report's query and export batches: the positions of the assist
 * and common-assist fields in a data set, the balance-log and profit-and-loss voucher data sets,
 * the numbers of the assist values shown, and the measure units the rows use.
 */
package kd.fi.gl.report.assistbalance.batch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.assistbalance.BalancePureQueryService;
import kd.fi.gl.report.assistbalance.model.AssistBalanceSubtotal;
import kd.fi.gl.report.assistbalance.model.SubtotalType;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MulCurReportUtil;

public class AssistBalBatchHelper {

    private static final String ASSIST_FIELD = "assval\\d*";
    private static final String COMASSIST_FIELD = "comassist\\d+";

    private AssistBalBatchHelper() {
    }

    /** The assist value fields (assval, assval1, ...) with their index, in the order of the dimensions. */
    public static List<Tuple<String, Integer>> getAssistFieldIndex(List<String> fieldNames) {
        return fieldIndexes(fieldNames, ASSIST_FIELD, "assval".length());
    }

    /** The common-assist fields (comassist1, ...) with their index, in their order. */
    public static List<Tuple<String, Integer>> getComAssistFieldIndex(List<String> fieldNames) {
        return fieldIndexes(fieldNames, COMASSIST_FIELD, "comassist".length());
    }

    private static List<Tuple<String, Integer>> fieldIndexes(List<String> fieldNames, String pattern, int prefix) {
        List<Tuple<String, Integer>> fields = new ArrayList<>();
        for (int i = 0; i < fieldNames.size(); i++) {
            if (fieldNames.get(i).matches(pattern)) {
                fields.add(Tuple.create(fieldNames.get(i), i));
            }
        }
        fields.sort(Comparator.comparingInt(f -> f.item1.length() == prefix ? 0 : Integer.parseInt(f.item1.substring(prefix))));
        return fields;
    }

    /**
     * The balance-log rows of the query's orgs, book type, account table, currency and
     * common-assist values that pass the filters, with their assist values as the built query
     * selects them (which also narrows them by assist values and accounts).
     */
    public static DataSet getBalanceLogDataset(List<QFilter> balanceLogFilters, MulOrgQPRpt qParam,
            FlexDynamicOrmVO flexDynamicOrmVO, List<String> comAssistFields) {
        List<String> fields = new ArrayList<>(Arrays.asList("account", "org orgid", "period", "count"));
        MulCurReportUtil.addBalanceLogAmountFields(fields, qParam.getMulCur());
        if (qParam.isQueryCurrency()) {
            fields.addAll(Arrays.asList("currency currencyid", "debitfor", "creditfor"));
        }
        if (qParam.isShowQty()) {
            fields.addAll(Arrays.asList("measureunit", "debitqty", "creditqty"));
        }
        fields.addAll(comAssistFields);
        fields.addAll(flexDynamicOrmVO.getSelectFields());
        List<QFilter> filters = new ArrayList<>(balanceLogFilters);
        filters.add(new QFilter("org", "in", qParam.getFilteredChildOrg()));
        filters.add(new QFilter("booktype", "=", qParam.getBookType()));
        filters.add(new QFilter("accounttable", "=", qParam.getAccountTable()));
        if (!qParam.isSynCurrency() && !qParam.isAllCurrency()) {
            filters.add(new QFilter("currency", "=", qParam.getCurrency()));
        }
        filters.addAll(qParam.getComAssistFiltersForBal());
        filters.addAll(flexDynamicOrmVO.getFilters());
        return BalancePureQueryService.queryBalanceByAssist(flexDynamicOrmVO.getMainEntityType(), String.join(",", fields),
                filters.toArray(new QFilter[0]), null, -1, "gl_balance_log");
    }

    /**
     * The entries of the posted profit-and-loss carry-over vouchers (source type 1) of the query's
     * orgs and book type on the accounts, booked from the start period's year up to the end
     * period, in the query's currency, with their assist values (aliased assval, assval1, ...;
     * left-joined unless innerJoin) and common-assist values (aliased as on the balances).
     */
    public static DataSet getPLVoucherDataset(MulOrgQPRpt qParam, List<AssistFilterEntry> assistFilterEntries,
            Set<Long> accountIds, List<String> balanceComAssistFields, List<String> voucherComAssistFields,
            boolean innerJoin) {
        FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.buildWithAccountSet("gl_voucher",
                assistFilterEntries, null, innerJoin);
        List<String> fields = new ArrayList<>(Arrays.asList("entries.account.masterid account", "org orgid", "period",
                "entries.debitlocal debitlocal", "entries.creditlocal creditlocal", "entries.entrydc entrydc"));
        if (qParam.isQueryCurrency()) {
            fields.addAll(Arrays.asList("entries.currency currencyid", "entries.debitori debitfor",
                    "entries.creditori creditfor"));
        }
        if (qParam.isShowQty()) {
            fields.addAll(Arrays.asList("entries.measureunit measureunit", "entries.quantity quantity"));
        }
        for (int i = 0; i < voucherComAssistFields.size(); i++) {
            fields.add(voucherComAssistFields.get(i) + " " + balanceComAssistFields.get(i));
        }
        fields.addAll(flexDynamicOrmVO.getSelectFields());
        List<QFilter> filters = new ArrayList<>(flexDynamicOrmVO.getFilters());
        filters.add(new QFilter("org", "in", qParam.getFilteredChildOrg()));
        filters.add(new QFilter("booktype", "=", qParam.getBookType()));
        filters.add(new QFilter("sourcetype", "=", "1"));
        filters.add(new QFilter("billstatus", "in", Arrays.asList("B", "C")));
        filters.add(new QFilter("period", ">=", qParam.getStartPeriod() / GLUtil.TYPE_PERIOD_L * GLUtil.TYPE_PERIOD_L));
        filters.add(new QFilter("period", "<=", qParam.getEndPeriod()));
        filters.add(new QFilter("entries.account", "in", accountIds));
        if (!qParam.isSynCurrency() && !qParam.isAllCurrency()) {
            filters.add(new QFilter("entries.currency", "=", qParam.getCurrency()));
        }
        filters.addAll(qParam.getComAssistFiltersForBill(key -> "entries." + key));
        return BalancePureQueryService.queryBalanceByAssist(flexDynamicOrmVO.getMainEntityType(), String.join(",", fields),
                filters.toArray(new QFilter[0]), null, -1, "gl_voucher");
    }

    /**
     * Per assist dimension, the numbers of the values the rows show, by value id; values of
     * dimensions that are not base data have no number.
     */
    public static List<Map<Long, String>> getAssistNumbersWithSubtotals(List<AssistFilterEntry> assistFilterEntries,
            List<AssistBalanceSubtotal> subtotals) {
        Map<String, FlexProperty> properties = FlexUtils.batchGetFlexProperty(
                assistFilterEntries.stream().map(AssistFilterEntry::getProperty).toArray(String[]::new));
        List<Map<Long, String>> numbers = new ArrayList<>(assistFilterEntries.size());
        for (int i = 0; i < assistFilterEntries.size(); i++) {
            Map<Long, String> byId = new HashMap<>();
            FlexProperty property = properties.get(assistFilterEntries.get(i).getProperty());
            if (property != null && AssistValueType.getTypeEnum(property.getValueType()) == AssistValueType.baseData) {
                Set<Object> ids = new HashSet<>();
                for (AssistBalanceSubtotal subtotal : subtotals) {
                    Object value = subtotal.getSampleBalanceKey().getAssistValues().get(i);
                    if (value != null) {
                        ids.add(value);
                    }
                }
                if (!ids.isEmpty()) {
                    for (DynamicObject value : QueryServiceHelper.query(property.getValueSource(), "id, number",
                            new QFilter[]{new QFilter("id", "in", ids)})) {
                        byId.put(value.getLong("id"), value.getString("number"));
                    }
                }
            }
            numbers.add(byId);
        }
        return numbers;
    }

    /** Adds the units of the measure-unit rows among the rows; rows without a unit hold no quantity. */
    public static void collectAllUnitIds(List<AssistBalanceSubtotal> subtotals, Set<Long> unitIds) {
        for (AssistBalanceSubtotal subtotal : subtotals) {
            if (subtotal.getType() == SubtotalType.MeasureUnit && subtotal.getSampleBalanceKey().getMeasureUnitId() != 0L) {
                unitIds.add(subtotal.getSampleBalanceKey().getMeasureUnitId());
            }
        }
    }

    /**
     * Sets the query's custom params for the quantities of the total: showTotalUnit when summed
     * quantities are asked for or the rows use one measure unit, and singleMeasureUnitId, that
     * unit (null when they use several or none).
     */
    public static void computeShowTotalUnitAndSingleUnit(List<AssistBalanceSubtotal> subtotals, MulOrgQPRpt qParam) {
        Set<Long> unitIds = new HashSet<>();
        collectAllUnitIds(subtotals, unitIds);
        qParam.setCustomParam("showTotalUnit", qParam.isShowSumQty() || unitIds.size() == 1);
        qParam.setCustomParam("singleMeasureUnitId", unitIds.size() == 1 ? unitIds.iterator().next() : null);
    }
}
