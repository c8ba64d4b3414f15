/*
 * Builds the voucher-entry DataSet for the subledger export. build() combines the select fields,
 * an ORDER BY string from getVoucherOrder and the QFilter array from buildVoucherFilter. It then
 * runs ExportDimVchQuery inside a VoucherQueryHint that splits by account, and tags every row with
 * rowtype "2". The filters restrict organizations, book type, common assist dimensions, the period
 * or booked-date range, bill status, profit/loss carry-forward vouchers, currency and accounts.
 * They also take any common gl_voucher filter. buildVoucherFilter may reset the start and end
 * periods on its QueryParamRpt before the account lookup uses them.
 */
package kd.fi.gl.report.subledger.export.source;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.report.FilterInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.configuration.IMCConfig;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;
import kd.fi.bd.service.balance.VoucherQueryHint;
import kd.fi.bd.util.QFBuilder;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.business.service.rpt.ReportAccountServiceImpl;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.interfaces.service.rpt.RptVchAccountFilterService;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.cms.SubLedgerColumnManager;

/**
 * 凭证源为分录的子账簿查询
 */
public class VoucherSourceBuilder extends BaseBuilder {
    private static final Log LOG = LogFactory.getLog(VoucherSourceBuilder.class);

    public VoucherSourceBuilder(Long[] orgs) {
        super(orgs);
    }

    @Override
    public DataSet build() {
        // Starts the timing that the "voucher done." mark closes once the query has returned.
        SubLedgerQueryContext.getCurrent().timer.time("voucher begin.");
        //查询凭证
        String selectField = getSelectField(SubLedgerColumnManager::getVoucherSelectors); //查询字段
        String order = getVoucherOrder(filterInfo);
        QFilter[] qFilters = buildVoucherFilter(filterInfo, orgs);
        // The hint is opened and set to split by account before the query runs, so the query sees
        // it; try-with-resources closes the hint even if the query throws.
        try (VoucherQueryHint queryHint = VoucherQueryHint.getOrCreate()) {
            queryHint.setSplitByAccount(true);
            DataSet ds = (DataSet) new ExportDimVchQuery(context.getFilterInfo()).query(qFilters, selectField, order, -1);
            SubLedgerQueryContext.getCurrent().timer.time("voucher done.");
            // Every voucher row gets the constant rowtype value "2" as an extra field.
            return ds.addField("2", "rowtype"); //添加行类型字段
        }
    }

    /**
     * Maps display dimension keys to voucher query paths; getVoucherOrder prefixes keys missing
     * here with "entries.", so "org" stays "org" while an unlisted key "x" becomes "entries.x".
     */
    protected static final Map<String, String> orderFieldsMap = new HashMap<>(4);
    static {
        orderFieldsMap.put("org", "org");
        orderFieldsMap.put("accountnumber", "entries.account.number");
        orderFieldsMap.put("currency", "entries.currency");
        orderFieldsMap.put("measureunit", "entries.measureunit");
        orderFieldsMap.put("period", "period");
    }

    /**
     * Maps the fieldcombo values of custom sort rows to voucher fields; "dc" maps to the entry
     * debit/credit field, which is always sorted desc.
     */
    @Deprecated
    protected static final Map<String, String> voucherOrderFieldsMap = new HashMap<>(8);
    static {
        voucherOrderFieldsMap.put("bookdate", "bookeddate");
        voucherOrderFieldsMap.put("bizdate", "bizdate");
        voucherOrderFieldsMap.put("typenumber", "vouchertype");
        voucherOrderFieldsMap.put("billno", "billno");
        voucherOrderFieldsMap.put("dc", "entries.entrydc");
    }

    /**
     * Builds the ORDER BY text: the display dimensions first, then either the default voucher
     * order or the custom sort rows, and finally a swap between header and entry business date.
     */
    private String getVoucherOrder(FilterInfo filter) {
        StringBuilder orderBy = new StringBuilder();
        // 前端展示排序字段
        String baseDimensionOrderBy =SubLedgerQueryContext.getCurrent().getOrderDimensions().stream()
                .map(key -> orderFieldsMap.getOrDefault(key, "entries." + key))
                .collect(Collectors.joining(", "));
        orderBy.append(baseDimensionOrderBy);

        //高级排序
        List<Tuple<String, String>> customOrders = ((List<DynamicObject>) filter.getOtherEntryFilter().get("customsortentry")).stream()
                .map(sortRow -> new Tuple<>(sortRow.getString("fieldcombo"), sortRow.getString("sortcombo")))
                .collect(Collectors.toList());

        // With no custom sort rows, vouchers sort by booked date, voucher type, bill number and
        // entry sequence.
        if(customOrders.isEmpty()){
            orderBy.append(", " + "bookeddate, vouchertype, billno, entries.seq");
        } else {
            customOrders.forEach(customOrder -> {
                // A mapped field is appended only if its name does not already appear in the
                // string; indexOf is a plain substring test. For example, dimensions "org,
                // entries.account.number" plus a custom row ("billno", "asc") give "org,
                // entries.account.number, billno asc".
                if (voucherOrderFieldsMap.get(customOrder.item1) != null
                        && orderBy.indexOf(voucherOrderFieldsMap.get(customOrder.item1)) == -1) {
                    //分录借贷方向desc降序(借方->贷方)
                    orderBy.append(", ").append(voucherOrderFieldsMap.get(customOrder.item1)).append(" ");
                    if("dc".equals(customOrder.item1)){
                        orderBy.append("desc");
                    } else {
                        orderBy.append(customOrder.item2);
                    }
                } else if (voucherOrderFieldsMap.get(customOrder.item1) == null
                        && orderBy.indexOf(customOrder.item1) == -1) {
                    // Values not in the map are used as field paths directly, with the same
                    // substring check against duplicates.
                    orderBy.append(", ").append(customOrder.item1).append(" ");
                    // The raw entry debit/credit path is forced to desc here as well, whatever
                    // direction the row asks for.
                    if("entries.entrydc".equals(customOrder.item1)){
                        orderBy.append("desc");
                    } else {
                        orderBy.append(customOrder.item2);
                    }
                }
            });
        }
        // 启用分录业务日期时按分录上的业务日期排序，否则按凭证头的业务日期排序
        if (((IVoucherBizDateService) GLServiceFactory.getService(IVoucherBizDateService.class)).isEntryBizDateEnabled()) {
            // The word-boundary match keeps other names intact: "bookeddate, bizdate asc" becomes
            // "bookeddate, entries.ebizdate asc".
            return Pattern.compile("\\bbizdate\\b").matcher(orderBy.toString()).replaceAll("entries.ebizdate");
        } else {
            // Reverses the swap when entry business dates are off, so a custom "entries.ebizdate"
            // sort falls back to the header bizdate.
            return Pattern.compile("\\bentries.ebizdate\\b").matcher(orderBy.toString()).replaceAll("bizdate");
        }
    }

    /**
     * 凭证过滤条件
     */
    protected QFilter[] buildVoucherFilter(FilterInfo filter, Long[] orgs) {
        // Every filter value below is read from this parameter object; searchType 2 may later
        // overwrite its start and end periods.
        QueryParamRpt qpRpt = new QueryParamRpt(filter);
        qpRpt.setShowAssist(true);

        List<QFilter> list = new ArrayList<>(8);
        // 核算组织
        list.add(new QFilter("org", "in", orgs));
        // 账簿
        list.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        // 核算维度
        list.addAll(ComAssistTableService.getComAssistFilters(context.getComAssistTable(),
                Arrays.asList(SubLedgerQueryContext.getCurrent().getOrgIDs()), filterInfo, key -> "entries." + key, "id"));
        // 查询范围
        int searchType = qpRpt.getSearchType();
        Date endDate = context.getEndDate();
        // Search type 2 means a date range. Periods of the chosen type that overlap [startDate,
        // endDate] are selected: with a range from mid-March to mid-April, both the March and the
        // April periods match, because begindate <= endDate and enddate >= startDate.
        if (searchType == 2) {
            Date startDate = context.getStartDate();
            QFBuilder periodFilterBuilder = new QFBuilder("periodtype", "=", qpRpt.getPeriodType());
            periodFilterBuilder.add("begindate", "<=", endDate);
            periodFilterBuilder.add("enddate", ">=", startDate);

            List<Long> periodPkValueList = QueryServiceHelper.queryPrimaryKeys("bd_period",
                    periodFilterBuilder.toArray(), null, -1).stream().map(x -> (Long) x).collect(Collectors.toList());

            // If no period overlaps, no period filter is added and the start and end periods stay
            // as set, but the booked-date bounds below still apply.
            if (!periodPkValueList.isEmpty()) {
                list.add(new QFilter("period", "in", periodPkValueList));
                // 重置起始期间结束期间
                qpRpt.setStartPeriod(Collections.min(periodPkValueList));
                qpRpt.setEndPeriod(Collections.max(periodPkValueList));
            }

            list.add(new QFilter("bookeddate", "<=", endDate));
            list.add(new QFilter("bookeddate", ">=", startDate));
        } else {
            // Otherwise the period IDs are bounded inclusively by the start and end periods from
            // the filter.
            list.add(new QFilter("period", ">=", qpRpt.getStartPeriod()));
            list.add(new QFilter("period", "<=", qpRpt.getEndPeriod()));
        }

        // 单据状态 已审核 / 已过账
        list.add(new QFilter("billstatus", "in", new String[]{"B", "C"}));

        // 是否含损益结转凭证
        if (qpRpt.isSubstractPL()) {
            // When isSubstractPL is set, vouchers with sourcetype "1" are excluded.
            list.add(new QFilter("sourcetype", "!=", "1"));
        }

        // 非全部币别且不同步币别
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            // A single-currency filter applies only when neither all currencies nor synced
            // currency is chosen.
            list.add(new QFilter("entries.currency", "=", qpRpt.getCurrency()));
        }

        // 科目
        if (CollectionUtils.isNotEmpty(qpRpt.getFilterInfo().getDynamicObjectCollection("account"))) {
            // Selected accounts are matched by long number, so the lookups below can resolve them
            // to leaf account IDs across the organizations and period range.
            Set<String> longNums = qpRpt.getFilterInfo().getDynamicObjectCollection("account").stream()
                    .map(acct -> acct.getString("longnumber")).collect(Collectors.toSet());
            List<Long> orgIds = Lists.newArrayList(orgs);
            Set<Long> historyIds;
            // The new account filter takes precedence. Otherwise the query pattern picks the old
            // SQL lookup, the new facade, or a comparison mode.
            if (ReportConfiguration.ENABLE_NEW_ACCOUNT_FILTER.getBoolean()) {
                historyIds = RptVchAccountFilterService.getAcctIds(
                    orgIds,
                    qpRpt.getAccountTable(),
                    qpRpt.getStartPeriod(),
                    qpRpt.getEndPeriod(),
                    null,
                    null,
                    longNums);
            } else if (IMCConfig.getQueryPattern() == IMCConfig.QueryPattern.OLD) {
                historyIds = ReportAccountServiceImpl.getLongs(RptAccountServiceHelper.queryHistoryAccountData(orgIds, qpRpt.getAccountTable(), qpRpt.getStartPeriod(), qpRpt.getEndPeriod()
                        , "a.fid id", longNums, new SqlBuilder().append(" a.fisleaf = '1' ", new Object[0])), "id");
            } else if (IMCConfig.getQueryPattern() == IMCConfig.QueryPattern.NEW) {
                IAccountQueryFacadeService accFacadeService = (IAccountQueryFacadeService)BDGLServiceFactory.getService(IAccountQueryFacadeService.class);
                historyIds = accFacadeService.queryAllSubordinateWithHistoryId(orgIds, qpRpt.getAccountTable(), qpRpt.getEndPeriod(), Arrays.asList((new QFilter("isleaf", "=", "1")).toArray()), longNums);
            } else {
                Set<Long> oldIds = ReportAccountServiceImpl.getLongs(RptAccountServiceHelper.queryHistoryAccountData(orgIds, qpRpt.getAccountTable(), qpRpt.getStartPeriod(), qpRpt.getEndPeriod()
                        , "a.fid id", longNums, new SqlBuilder().append(" a.fisleaf = '1' ", new Object[0])), "id");
                IAccountQueryFacadeService accFacadeService = (IAccountQueryFacadeService)BDGLServiceFactory.getService(IAccountQueryFacadeService.class);
                Set<Long> newIds = accFacadeService.queryAllSubordinateWithHistoryId(orgIds, qpRpt.getAccountTable(), qpRpt.getEndPeriod(), Arrays.asList((new QFilter("isleaf", "=", "1")).toArray()), longNums);
                // In comparison mode, any difference between the two ID sets is only logged; the
                // old result is what filters the entries.
                if (!oldIds.equals(newIds)) {
                    LOG.warn("old result:" + oldIds);
                    LOG.warn("new result:" + newIds);
                }
                historyIds = oldIds;
            }
            list.add(new QFilter("entries.account", "in", historyIds));
        }

        // A common filter for gl_voucher is added only when the filter info carries one.
        Optional.ofNullable(filter.getCommFilter("gl_voucher")).ifPresent(list::add);

        return list.toArray(new QFilter[0]);
    }
}
