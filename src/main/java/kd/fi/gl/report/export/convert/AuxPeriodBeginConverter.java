package kd.fi.gl.report.export.convert;

import java.math.BigDecimal;

import kd.bos.algo.Row;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.report.subsidiary.v2.core.model.RowType;
import kd.fi.gl.report.subsidiary.v2.core.model.SubsidiaryRow;

/**
 * An opening balance of the auxiliary sub-ledger (a row of its opening query) as the opening row of
 * its ledger: the balance before the start period, as debit and credit what the ledger moved in
 * that year before the start period, and the number of entries it has within the periods (count).
 */
public class AuxPeriodBeginConverter implements IDatasetRowTypeConverter<SubsidiaryRow> {

    private static final String[] TYPES = {"local", "for"};

    @Override
    public SubsidiaryRow convertTo(ReportQueryParam reportQueryParam, Row row) {
        SubsidiaryRow begin = AuxVoucherConverter.newLedgerRow(RowType.BEGIN, reportQueryParam, row);
        begin.setCount(row.getInteger("count"));
        for (int at = 0; at < TYPES.length; at++) {
            String type = TYPES[at];
            if (row.getRowMeta().getFieldIndex("begin" + type, false) >= 0) {
                begin.getDebit()[at] = (BigDecimal) RptUtil.subtract(row.get("yeardebit" + type), row.get("debit" + type));
                begin.getCredit()[at] = (BigDecimal) RptUtil.subtract(row.get("yearcredit" + type), row.get("credit" + type));
                begin.getEnd()[at] = RptUtil.sum(row.getBigDecimal("begin" + type), null);
            }
        }
        return begin;
    }
}
