package kd.fi.gl.report.subsidiary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.model.Context;
import kd.fi.gl.model.schema.report.SubsidiarySchema;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.subledger.SubLedgerBalSelector;
import kd.fi.gl.report.subledger.SubLedgerCollector;
import kd.fi.gl.report.subledger.SubLedgerPLVouSelector;
import kd.fi.gl.report.subledger.SubLedgerReportQuery;
import kd.fi.gl.report.subledger.SubLedgerVouSelector;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;

/**
 * The subsidiary ledger's detail rows for the account picked in the report's account list (the
 * selection's "account" ids; with an export of all accounts, every account of the filter down to
 * its account level). The sub-ledger query lays out the rows, its collector gathers the opening
 * balances, the profit-and-loss carry-overs it takes out, and the voucher entries, and returns the
 * opening, entry, daily, period and year rows with running balances. The rows are then shown as the
 * report shows them: each balance as an amount with its direction dc ("1" debit, "-1" credit, "0"
 * even), the account and currency also under accountnumber and currencycolumn, the local currency
 * as basecurrency and the summary rows described. What the total query reads is left in the
 * context.
 */
public class SubsidiaryDetailQuery implements DetailQuery<Map<String, HashSet<Object>>> {

    private int detailDsSize;
    private int detailLimit;

    @Override
    public DataSet query(ReportQueryParam queryParam, Map<String, HashSet<Object>> selectedObj, Context context) {
        FilterInfo filter = queryParam.getFilter();
        QueryParamRpt qpRpt = new QueryParamRpt(filter);
        DynamicObject account = getSelectedAccount(selectedObj);
        if (account == null && !qpRpt.isExportAll()) {
            detailDsSize = 0;
            return GLUtil.getEmptyDS(getClass());
        }
        Object sortEntry = filter.getOtherEntryFilter() == null ? null : filter.getOtherEntryFilter().get("customsortentry");
        SubLedgerReportQuery reportQuery = new SubLedgerReportQuery(qpRpt,
                sortEntry == null ? new ArrayList<>() : new ArrayList<>((Collection<?>) sortEntry));
        detailLimit = reportQuery.voucherDisplayLimit;
        reportQuery.setSelObj(account);
        reportQuery.setAccountLevelTransfer(account);
        reportQuery.initQueryIds(qpRpt.isExportAll(), account);
        SubLedgerCollector collector = new SubLedgerCollector(reportQuery);
        collector.initBeginValue(new ISelector[]{new SubLedgerBalSelector(reportQuery)});
        if (qpRpt.isSubstractPL()) {
            collector.initPlValue(new SubLedgerPLVouSelector(reportQuery));
        }
        SubLedgerVouSelector vouSelector = new SubLedgerVouSelector(reportQuery);
        collector.addSelector(vouSelector);
        DataSet rows = collector.finish();

        context.registerContext(SubsidiarySchema.schema.Key_vchFilterStr, SerializationUtils.serializeToBase64(vouSelector.getQFilters()));
        context.registerContext(SubsidiarySchema.schema.Key_beginBalanceCacheID, Algo.create(getClass().getName())
                .createDataSet(reportQuery.getBeginPeriodSchema().getData().values().iterator(), reportQuery.getRowMeta())
                .cache(CacheHint.getDefault()).getCacheId());
        context.registerContext(SubsidiarySchema.schema.Key_baseCurrencyID, qpRpt.getCurLocal());
        context.registerContext(SubsidiarySchema.schema.Key_assTypeSel,
                new ArrayList<>(qpRpt.isShowComAssistSum() ? qpRpt.getCommonAssistsForGroup() : new ArrayList<>()));
        List<String> sumBy = new ArrayList<>();
        for (String type : new String[]{"local", "for", "qty"}) {
            if (reportQuery.getRowMeta().getFieldIndex("end" + type, false) >= 0) {
                sumBy.add("debit" + type);
                sumBy.add("credit" + type);
            }
        }
        context.registerContext(SubsidiarySchema.schema.Key_sumBy, sumBy.toArray(new String[0]));

        DataSet detail = toReportRows(rows);
        detailDsSize = 0;
        detail.copy().forEach(row -> detailDsSize++);
        return detail;
    }

    /**
     * The account of the selection's first "account" id, or null. An id of no account (one deleted
     * since the list was shown) gives an account without a long number, whose ledger has no rows.
     */
    private static DynamicObject getSelectedAccount(Map<String, HashSet<Object>> selectedObj) {
        if (selectedObj == null || selectedObj.get("account") == null || selectedObj.get("account").isEmpty()) {
            return null;
        }
        Object id = selectedObj.get("account").iterator().next();
        DynamicObject account = BusinessDataServiceHelper.loadSingle(Long.valueOf(id.toString()), "bd_accountview");
        return account != null ? account : new DynamicObject(EntityMetadataCache.getDataEntityType("bd_accountview"));
    }

    /** The description of the summary rows of a row type: opening, daily, period and year-to-date. */
    public static String getRowDesc(String rowType) {
        String module = GLApp.instance.reportModule();
        switch (rowType) {
            case "1":
                return ResManager.loadKDString("期初余额", "SubsidiaryDetailQuery_0", module);
            case "3":
                return ResManager.loadKDString("本日合计", "SubsidiaryDetailQuery_1", module);
            case "4":
                return ResManager.loadKDString("本期合计", "SubsidiaryDetailQuery_2", module);
            case "5":
                return ResManager.loadKDString("本年累计", "SubsidiaryDetailQuery_3", module);
            default:
                return null;
        }
    }

    private static DataSet toReportRows(DataSet rows) {
        DataSet shown = rows.addField("account", "accountnumber").addField("currency", "currencycolumn")
                .addField("currencylocalid", "basecurrency")
                .addField("case when endlocal > 0 then '1' when endlocal < 0 then '-1' else '0' end", "dc");
        List<String> select = new ArrayList<>();
        for (String field : shown.getRowMeta().getFieldNames()) {
            if ("desc".equals(field)) {
                StringBuilder desc = new StringBuilder("case");
                for (String rowType : new String[]{"1", "3", "4", "5"}) {
                    desc.append(" when rowtype = '").append(rowType).append("' then '").append(getRowDesc(rowType)).append('\'');
                }
                select.add(desc.append(" else desc end desc").toString());
            } else if (field.matches("end(local|for|qty)")) {
                select.add("case when " + field + " < 0 then -1 * " + field + " else " + field + " end " + field);
            } else {
                select.add(field);
            }
        }
        return shown.select(select.toArray(new String[0]));
    }

    @Override
    public int getDetailDsSize() {
        return detailDsSize;
    }

    @Override
    public int getDetailLimit() {
        return detailLimit;
    }
}
