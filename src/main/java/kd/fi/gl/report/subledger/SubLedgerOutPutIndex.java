package kd.fi.gl.report.subledger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.enums.SubLedgerSortFieldEnum;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.OutPutIndex;

/**
 * Positions of the sub-ledger's row fields. The amounts come in parallel lists: local first, then
 * original currency and quantity where the rows have them (debit, credit and end at the same list
 * position); report-currency amounts are kept apart. The group fields (org, common assists when
 * summed by them, account, currency, measure unit when quantities are summed) key the running
 * balance and the period roll-up. The order of the rows is the group fields, the period, the
 * booked day and the row type, then the custom sort rows, then voucher type, number and entry
 * sequence; each order entry is "index|1" (ascending), "index|-1" (descending) or "index|dc"
 * (descending for an account on the debit side).
 */
public class SubLedgerOutPutIndex extends OutPutIndex {

    private static final long serialVersionUID = 1L;

    private final int[] debitIndexes;
    private final int[] creditIndexes;
    private final int[] endIndexes;
    private final int[] grpIndexes;
    private final List<String> orderIndexes = new ArrayList<>();

    public SubLedgerOutPutIndex(SubLedgerReportQuery reportQuery) {
        super(reportQuery.getRowMeta());
        QueryParamRpt qpRpt = reportQuery.getQueryParam();
        String[] types = {"local", "for", "qty"};
        debitIndexes = indexes(Arrays.stream(types).map(type -> "debit" + type));
        creditIndexes = indexes(Arrays.stream(types).map(type -> "credit" + type));
        endIndexes = indexes(Arrays.stream(types).map(type -> "end" + type));
        List<String> grp = new ArrayList<>();
        grp.add("org");
        if (qpRpt.isShowComAssistSum()) {
            grp.addAll(qpRpt.getCommonAssistsForGroup());
        }
        grp.add("account");
        grp.add("currency");
        if (qpRpt.isShowSumQty()) {
            grp.add("measureunit");
        }
        grpIndexes = indexes(grp.stream());
        Arrays.stream(indexes(Stream.concat(grp.stream(), Stream.of("period", "bookeddatestr", "rowtype"))))
                .forEach(index -> orderIndexes.add(index + "|1"));
        for (Object entry : reportQuery.getSortEntry() == null ? new ArrayList<>() : reportQuery.getSortEntry()) {
            DynamicObject sortRow = (DynamicObject) entry;
            String field = sortRow.getString("fieldcombo");
            SubLedgerSortFieldEnum preset = SubLedgerSortFieldEnum.of(field);
            String column = preset != null ? preset.getColumn()
                    : field.startsWith("entries.") ? field.substring("entries.".length()) : field;
            int index = getFieldIndex(column);
            if (index >= 0) {
                String type = preset == SubLedgerSortFieldEnum.DC ? "dc"
                        : "desc".equalsIgnoreCase(sortRow.getString("sortcombo")) ? "-1" : "1";
                orderIndexes.add(index + "|" + type);
            }
        }
        Arrays.stream(indexes(Stream.of("vtnumber", "billno", "accountseq"))).forEach(index -> orderIndexes.add(index + "|1"));
    }

    private int[] indexes(Stream<String> names) {
        return names.mapToInt(this::getFieldIndex).filter(index -> index >= 0).toArray();
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public int[] getDebitIndexes() {
        return debitIndexes;
    }

    public int[] getCreditIndexes() {
        return creditIndexes;
    }

    public int[] getEndIndexesArr() {
        return endIndexes;
    }

    /** The report-currency debit and credit fields, where the rows have them. */
    public int[] getRptDebitCreditIndexes() {
        return indexes(Stream.of("debitrpt", "creditrpt"));
    }

    public int getEndRptIndex() {
        return getFieldIndex("endrpt");
    }

    public int[] getGrpIndexes() {
        return grpIndexes;
    }

    public List<String> getOrderIndexes() {
        return orderIndexes;
    }

    public int getBookDateIndex() {
        return getFieldIndex("bookeddate");
    }

    public int getBookDateStrIndex() {
        return getFieldIndex("bookeddatestr");
    }

    public int getPeriodIndex() {
        return getFieldIndex("period");
    }

    public int getRowTypeIndex() {
        return getFieldIndex("rowtype");
    }

    /** The display row type. */
    public int getRowIndex() {
        return getFieldIndex("rowindex");
    }

    public int getVouIdIndex() {
        return getFieldIndex("voucherid");
    }

    public int getAccountSeqIndex() {
        return getFieldIndex("accountseq");
    }

    public int getOpAccountIndex() {
        return getFieldIndex("opaccount");
    }

    public int getOpAssgrpIndex() {
        return getFieldIndex("opassgrp");
    }

    /** The currency field, -1 when the rows have none. */
    public int getCurrencyIndex() {
        return getFieldIndex("currency");
    }

    public int getCountIndex() {
        return getFieldIndex("count");
    }
}
