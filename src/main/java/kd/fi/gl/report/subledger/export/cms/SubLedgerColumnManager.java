package kd.fi.gl.report.subledger.export.cms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.util.MulCurReportUtil;

/**
 * The columns of the sub-ledger export and where each comes from.
 */
public class SubLedgerColumnManager {

    private SubLedgerColumnManager() {
    }

    /**
     * The voucher select items of the current export's entry rows, named as the report's detail
     * rows: org, common assists, account (and its number), dates, voucher type and number, the entry's
     * description, ids, sequence and side, currency, assist group, amounts in local and original
     * currency, quantity and measure unit, and period.
     */
    public static List<String> getVoucherSelectors() {
        QueryParamRpt qpRpt = new QueryParamRpt(SubLedgerQueryContext.getCurrent().getFilterInfo());
        List<String> selectors = new ArrayList<>();
        selectors.add("org");
        qpRpt.getCommonAssistKeys().forEach(key -> selectors.add("entries." + key + " " + key));
        selectors.addAll(Arrays.asList("entries.account account", "entries.account.number accountnumber", "bookeddate",
                "bizdate", "vouchertype.number vtnumber", "billno", "entries.edescription desc", "id voucherid",
                "entries.id fentryid", "entries.seq accountseq", "entries.entrydc entrydc", "entries.currency currency",
                "entries.assgrp assgrp", "entries.debitlocal debitlocal", "entries.creditlocal creditlocal",
                "entries.debitori debitfor", "entries.creditori creditfor", "entries.quantity quantity",
                "entries.measureunit measureunit", "period"));
        selectors.replaceAll(selector -> MulCurReportUtil.mulCurVoucherAmountToLocalAlias(selector, qpRpt.getLocaleCurType()));
        return selectors;
    }
}
